package com.example.regretify.viewmodel

/**
 * Takes no constructor arguments and declares no properties or methods, so it holds no state.
 */
class CommentViewModel() {
}
