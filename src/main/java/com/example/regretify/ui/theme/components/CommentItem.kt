/*
 * Renders one comment of a thread as a card that shows the author's avatar and name, a relative
 * timestamp, the comment text and a Reply button. The caller passes the nesting depth, which sets
 * how far the card is indented. Clicks are not handled here; they are passed up through two
 * callbacks. The avatar and the name send the author's id, and Reply sends the whole comment.
 */
package com.example.regretify.ui.theme.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.models.domain.Comment
import com.example.regretify.utils.formatTimestampRelative

private val AvatarSize = 40.dp
private val AvatarSizeSmall = 24.dp       // Smaller size for avatar
private val ThreadLineStrokeWidth = 2.dp

private val IndentPerLevel = 36.dp
private val VerticalLinePaddingStart = AvatarSize / 2  // Center vertical line horizontally under avatar

// Length of the horizontal connecting line
private val HorizontalLineLength = 16.dp

/**
 * Draws a single comment with no child comments, so the caller lays out the replies, each with its
 * own depth. The modifier goes only on the outer column, and the indentation is added inside it.
 */
@Composable
fun CommentItem(
    comment: Comment,
    depth: Int,
    onReplyClick: (Comment) -> Unit,
    modifier: Modifier = Modifier,
    onAuthorClick: (String) -> Unit
) {
    // The Coil image request builder below needs an Android context.
    val context = LocalContext.current
    // Each level indents by 24dp, so depth 0 gives 0dp and depth 2 gives 48dp. Depth must not be
    // negative, because Compose padding rejects negative values.
    val startPadding = (depth * 24).dp

    Column(
        modifier = modifier.padding(bottom = 4.dp)
    ) {
        // Both paddings sit outside the Surface, so the indent shrinks the card instead of moving
        // its content inside it. Only top-level comments (depth 0) get a tonal elevation of 1dp,
        // which sets them apart from flatter replies.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, end = 8.dp, bottom = 4.dp)
                .padding(start = startPadding),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = if (depth == 0) 1.dp else 0.dp
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Author and time row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The weight gives the avatar and name the leftover width after the timestamp
                    // is measured. This keeps the timestamp at the end of the row even when the
                    // name is long.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(comment.author.avatar.takeIf { !it.isNullOrBlank() })
                                .placeholder(R.drawable.userprofff)
                                .error(R.drawable.userprofff)
                                .crossfade(true)
                                .build(),
                            contentDescription = "${comment.author.displayName}'s avatar",
                            modifier = Modifier
                                .size(AvatarSizeSmall)
                                .clip(CircleShape)
                                .clickable { onAuthorClick(comment.author.id) }
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = comment.author.displayName,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.clickable { onAuthorClick(comment.author.id) }
                        )
                    }
                    Text(
                        text = formatTimestampRelative(comment.createdAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Spacer(Modifier.height(4.dp))

                // Comment text
                Text(
                    text = comment.text,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The callback gets the full comment so the caller knows which comment the reply
                // targets. A start padding of zero lines the label up with the comment text above
                // it.
                TextButton(
                    onClick = { onReplyClick(comment) },
                    contentPadding = PaddingValues(start = 0.dp, end = 8.dp),
                    modifier = Modifier
                        .padding(top = 0.dp)
                        .height(30.dp)
                ) {
                    Text("Reply", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
