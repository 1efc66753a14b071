/*
 * Renders one group chat message as a full-width row, with the single flag isSentByCurrentUser
 * driving alignment, bubble corners, colours and which optional parts appear. Messages from others
 * start at the left with a circular avatar, the sender's name and a surfaceVariant bubble. The
 * current user's messages are pushed to the end with a primary-coloured bubble and no avatar or
 * name. Taps on the avatar or the name pass senderId to onSenderClick, and the composable keeps no
 * state of its own.
 */
package com.example.regretify.ui.theme.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.example.regretify.models.domain.GroupMessage

@Composable
fun GroupMessageItem(
    message: GroupMessage,
    onSenderClick: (String) -> Unit,
    currentUserAvatarUrl: String? // Currently unused
) {
    val isCurrentUser = message.isSentByCurrentUser

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = if (isCurrentUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!isCurrentUser) {
            val context = LocalContext.current
            // An empty or whitespace-only URL becomes null, so no load is attempted for it; the
            // placeholder and error drawable are the same user image either way.
            val senderAvatar = message.senderAvatar.takeIf { !it.isNullOrBlank() }
            val imageRequest = ImageRequest.Builder(context)
                .data(senderAvatar)
                .placeholder(R.drawable.userprofff)
                .error(R.drawable.userprofff)
                .crossfade(true)
                .build()
            AsyncImage(
                model = imageRequest,
                contentDescription = "${message.senderUsername}'s avatar",
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { onSenderClick(message.senderId) }
            )
            // Keeps an 8 dp gap between the avatar and the bubble column.
            Spacer(modifier = Modifier.width(8.dp))
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isCurrentUser) Alignment.End else Alignment.Start
        ) {
            // The name label appears only above other people's messages, in the same column as the
            // bubble, so it lines up with the bubble's start edge.
            if (!isCurrentUser) {
                Text(
                    text = message.senderUsername,
                    modifier = Modifier
                        .padding(start = 0.dp, bottom = 2.dp)
                        .clickable { onSenderClick(message.senderId) },
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Only the top corner on the sender's side is tightened to 4 dp: top-start for others,
            // next to the avatar, and top-end for the current user, which gives the bubble a point
            // toward its sender.
            val bubbleShape = RoundedCornerShape(
                topStart = if (isCurrentUser) 16.dp else 4.dp,
                topEnd = if (isCurrentUser) 4.dp else 16.dp,
                bottomStart = 16.dp,
                bottomEnd = 16.dp
            )
            val bubbleColor = if (isCurrentUser) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }

            // Bubble may take up to 75% of the screen width
            val displayMetrics = LocalContext.current.resources.displayMetrics
            // Dividing pixels by density gives the width in dp. For example, 1080 px at density
            // 2.625 gives about 411.4 dp, which caps the bubble at about 308.6 dp.
            val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density

            Surface(
                modifier = Modifier.widthIn(max = (screenWidthDp * 0.75f).dp),
                shape = bubbleShape,
                // Set color based on sender
                color = bubbleColor,
                tonalElevation = 1.dp
            ) {
                // White text pairs with the primary bubble, and onSurfaceVariant pairs with the
                // surfaceVariant bubble.
                Text(
                    text = message.text,
                    color = if (isCurrentUser) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }

        // Mirrors the avatar-side spacer, so the current user's bubbles sit 8 dp in from the end
        // on top of the row's own 8 dp padding.
        if (isCurrentUser) {
            Spacer(modifier = Modifier.width(8.dp))
        }
    }
}
