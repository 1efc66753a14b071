package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Comment

internal class CreatedAtComparator : Comparator<Comment> {
    /**
     * Ascending createdAt, oldest first; compareValues puts null before any value.
     */
    override fun compare(first: Comment, second: Comment): Int =
        compareValues(first.createdAt, second.createdAt)
}
