/*
 * Renders one regret as a feed row and provides the small helpers that row and its screen use.
 * RegretItem reads a Regret plus viewer state passed in by the caller (avatar URL, current user
 * id, the viewer's reaction key, bookmark flag) and reports every tap through its callbacks; the
 * only state it keeps itself is whether its overflow menu is open. Each control in the bottom
 * action bar is an ActionItem, which shows a label tooltip while pressed and formats counts
 * through formatCount. shareRegret builds a plain-text send intent carrying a deep link, and
 * DeleteRegretDialog is a standalone confirmation dialog; RegretItem calls neither of them itself.
 */
package com.example.regretify.ui.theme.components

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.HeartBroken
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.models.domain.Regret
import com.example.regretify.utils.formatTimestampRelative
import kotlinx.coroutines.delay

// Helper function to format timestamp (extract date part)
fun formatTimestamp(timestamp: String): String {
    // substringBefore returns the whole string when there is no "T", so a value like
    // YYYY-MM-DDThh:mm becomes YYYY/MM/DD, and a value with no time part only has its dashes
    // swapped.
    return timestamp.substringBefore("T").replace("-", "/")
}

/**
 * Stateless toward its data: reaction and bookmark icons change only when the caller passes a new
 * userReaction or isBookmarked, since every tap is only forwarded through onReactClick or
 * onBookmarkClick.
 */
@Composable
fun RegretItem(
    regret: Regret,
    authorAvatarUrl: String?,
    currentUserId: String?,
    onItemClick: (Regret) -> Unit = {},
    onCommentClick: (Regret) -> Unit = {},
    onAuthorClick: (String) -> Unit = {},
    onEditClick: (Regret) -> Unit = {},
    onDeleteClick: (Regret) -> Unit = {},
    onShareClick: (Regret) -> Unit = {},
    userReaction: String?,
    onReactClick: (String, String) -> Unit,
    onBookmarkClick: (String) -> Unit,
    isBookmarked: Boolean
) {
    // Needed only to build the Coil ImageRequest for the avatar.
    val context = LocalContext.current
    // Set true by the three-dot button; set false on dismiss and after any menu item runs its
    // callback, so the menu closes on every choice.
    var showMenu by remember { mutableStateOf(false) }
    // Ownership is plain equality, so a null currentUserId never matches a non-null author id, and
    // such viewers see only Share in the menu.
    val isOwner = regret.author.id == currentUserId

    val canReact = true
    
    // The whole row opens the item, but the inner clickables (avatar, name, menu button, action
    // items) consume their own taps, so tapping them does not also fire onItemClick.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onItemClick(regret) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // Header row with avatar, name, and time
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Profile Picture (left side)
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(authorAvatarUrl?.takeIf { it.isNotBlank() })
                    .placeholder(R.drawable.userprofff)
                    .error(R.drawable.userprofff)
                    .crossfade(true)
                    .build(),
                contentDescription = "Author Avatar",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onAuthorClick(regret.author.id) },
                contentScale = ContentScale.Crop
            )

            // Content column (name, time, menu, text, actions)
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // Header row with name, time, and 3-dot menu
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Display name
                    Text(
                        text = regret.author.displayName,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { onAuthorClick(regret.author.id) },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Handle and time
                    Spacer(modifier = Modifier.width(4.dp))
                    // The dot separator is part of the text, and formatTimestampRelative turns
                    // createdAt into a relative time.
                    Text(
                        text = "· ${formatTimestampRelative(regret.createdAt)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1
                    )

                    // Takes all remaining width, pushing the menu button to the end of the header
                    // row.
                    Spacer(modifier = Modifier.weight(1f))

                    // 3-dot menu
                    Box(modifier = Modifier.size(36.dp).offset(x = 8.dp)) {
                        // The 36dp box is shifted 8dp to the end, so the 28dp button lines up with
                        // the content's right edge instead of sitting inside the padding.
                        IconButton(
                            onClick = { showMenu = true },
                            modifier = Modifier.align(Alignment.Center).size(28.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.MoreHoriz,
                                contentDescription = "More options",
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }

                        // Anchored to the surrounding Box, so the menu opens at the three-dot
                        // button.
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            // Edit and Delete (only for owner)
                            if (isOwner) {
                                // The callback runs before the menu is closed, and the regret is
                                // passed unchanged.
                                DropdownMenuItem(
                                    text = { Text("Edit") },
                                    onClick = {
                                        onEditClick(regret)
                                        showMenu = false
                                    }
                                )
                                // RegretItem deletes nothing itself; any confirmation or removal
                                // is up to onDeleteClick.
                                DropdownMenuItem(
                                    text = { Text("Delete", color = Color.Red) },
                                    onClick = {
                                        onDeleteClick(regret)
                                        showMenu = false
                                    }
                                )
                                // The divider is drawn only when Edit and Delete are shown, so a non-owner
                                // sees Share alone with no separator above it.
                                Divider()
                            }

                            // Share
                            DropdownMenuItem(
                                text = { Text("Share") },
                                onClick = {
                                    onShareClick(regret)
                                    showMenu = false
                                }
                            )
                        }
                    }
                }

                // Spacer between name/time and text
                Spacer(modifier = Modifier.height(4.dp))

                // Regret text
                Text(
                    text = regret.text,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 4.dp)
                )

                // Action bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Support (VolunteerActivism) - Changes to filled primary when active
                    val hasSupported = userReaction == "relate"
                    // The label and key do not match by name: the "Support" button sends the
                    // "relate" key and shows reactions.relate, and it is highlighted when
                    // userReaction is "relate".
                    ActionItem(
                        icon = if (hasSupported) Icons.Filled.VolunteerActivism else Icons.Rounded.VolunteerActivism,
                        count = regret.reactions.relate,  // Using relate count
                        contentDescription = "Support",
                        onClick = { if (canReact) onReactClick(regret.id, "relate") },
                        tint = if (hasSupported) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Relate (Handshake) - Changes to filled primary when active
                    val hasRelated = userReaction == "insight"
                    // The "Relate" button sends the "insight" key and counts reactions.insight, so
                    // renaming a label must not change the key sent to onReactClick.
                    ActionItem(
                        icon = if (hasRelated) Icons.Filled.Handshake else Icons.Rounded.Handshake,
                        count = regret.reactions.insight,  // Using insight count
                        contentDescription = "Relate",
                        onClick = { if (canReact) onReactClick(regret.id, "insight") },
                        tint = if (hasRelated) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Heart Break (HeartBroken) - Changes to solid red when active
                    val hasHeartBroken = userReaction == "heart"
                    // This is the only reaction highlighted in fixed red rather than the theme
                    // primary color. At most one of the three buttons is active, because each
                    // compares the single userReaction string.
                    ActionItem(
                        icon = if (hasHeartBroken) Icons.Filled.HeartBroken else Icons.Outlined.HeartBroken,
                        count = regret.reactions.heart,    // Using heart count
                        contentDescription = "Heart Break",
                        onClick = { if (canReact) onReactClick(regret.id, "heart") },
                        tint = if (hasHeartBroken) Color.Red else MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Reply
                    ActionItem(
                        icon = Icons.Outlined.ChatBubbleOutline,
                        count = regret.commentsCount,
                        contentDescription = "Reply",
                        onClick = { onCommentClick(regret) }
                    )

                    // Bookmark (Bookmark icon outline → solid when active)
                    ActionItem(
                        icon = if (isBookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                        count = 0,
                        contentDescription = if (isBookmarked) "Remove Bookmark" else "Bookmark",
                        onClick = { onBookmarkClick(regret.id) },
                        tint = if (isBookmarked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        showCount = false
                    )

                    // Share (Share icon outline)
                    ActionItem(
                        icon = Icons.Outlined.IosShare,
                        count = 0,
                        contentDescription = "Share",
                        onClick = { onShareClick(regret) },
                        showCount = false
                    )
                }
            }
        }
    }

    // Divider between posts
    Divider(
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
        thickness = 0.5.dp
    )
}

// Action button with a tooltip shown while pressed
@Composable
private fun ActionItem(
    icon: ImageVector,
    count: Int,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    showCount: Boolean = true
) {
    // The same source is passed to clickable below, so the press state read here follows the real
    // touch on the row.
    val interactionSource = remember { MutableInteractionSource() }
    // True only while a finger is down on the row; a completed click turns it back to false.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Kept separate from isPressed so the tooltip can stay visible for a while after release.
    var showTooltip by remember { mutableStateOf(false) }
    
    // Show tooltip when pressed, hide when released
    LaunchedEffect(isPressed) {
        // The effect is keyed on isPressed, so each change cancels the running coroutine. Pressing
        // again within the 400ms cancels the pending hide, and the tooltip does not blink off.
        if (isPressed) {
            // Shown at once on press down, with no delay.
            showTooltip = true
        } else {
            // Hide after a short delay
            delay(400)
            // On first composition isPressed is false, so this branch also runs once and just
            // writes false again after 400ms.
            showTooltip = false
        }
    }
    
    // The Box does not clip, so the tooltip offset above it can draw outside the row's bounds.
    Box(contentAlignment = Alignment.Center) {
        // Main clickable row
        Row(
            modifier = Modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = rememberRipple(bounded = false),
                    onClick = onClick
                )
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no description of its own; its label text appears only in the tooltip.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint
            )

            // Show count if enabled and count > 0
            if (showCount && count > 0) {
                // Counts of zero or below take up no space, so an item with no reactions shows the
                // icon alone.
                Spacer(modifier = Modifier.width(4.dp))
                // Uses the same tint as the icon, so an active reaction's count also turns primary
                // or red.
                Text(
                    text = formatCount(count),
                    style = MaterialTheme.typography.bodySmall,
                    fontSize = 12.sp,
                    color = tint
                )
            }
        }

        // Tooltip box that appears above
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-28).dp)
        ) {
            // The fade-out starts only after the 400ms delay, so the tooltip is fully gone about
            // 550ms after release.
            AnimatedVisibility(
                visible = showTooltip,
                enter = fadeIn(animationSpec = tween(150)),
                exit = fadeOut(animationSpec = tween(150))
            ) {
                // Semi-transparent black with white text so the label stays readable on light or
                // dark themes.
                Surface(
                    modifier = Modifier.padding(bottom = 4.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = Color.Black.copy(alpha = 0.7f),
                    contentColor = Color.White,
                    tonalElevation = 4.dp
                ) {
                    // Shows the caller's contentDescription, so the bookmark tooltip reads "Remove
                    // Bookmark" or "Bookmark" depending on the current state.
                    Text(
                        text = contentDescription,
                        modifier = Modifier.padding(
                            horizontal = 8.dp,
                            vertical = 4.dp
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Called by ActionItem for every count it shows.
 */
fun formatCount(count: Int): String {
    return when {
        // 2500000 gives 2.5 and so "2.5M". From 999950 up the K branch would round to "1000.0K",
        // so those counts print as "1.0M".
        count >= 999950 -> "${"%.1f".format(count / 1000000.0)}M"
        // Strictly above 1000, so 1000 prints as "1000" and 1001 gives 1.001, shown as "1.0K";
        // 1500 gives 1.5, shown as "1.5K". Negative counts fall through to the plain number.
        count > 1000 -> "${"%.1f".format(count / 100.0 / 10.0)}K"
        else -> "$count"
    }
}

// Opens the system share sheet with the regret's text and its deep link.
fun shareRegret(context: Context, regret: Regret) {
    // The deep link only carries the regret id; the scheme and path must match whatever the app's
    // intent filter accepts.
    val deepLink = "regretify://regrets/${regret.id}"
    // The regret text goes in as-is between single quotes, with the link on its own line after it.
    val shareText = "Check out this regret on Regretify: '${regret.text}' \n$deepLink"
    // ACTION_SEND with text/plain offers the share to any app that accepts plain text.
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    // The chooser makes the user pick an app each time; on Android a non-Activity context would
    // need FLAG_ACTIVITY_NEW_TASK, which is not set here.
    context.startActivity(Intent.createChooser(shareIntent, "Share Regret via"))
}

// Asks before a regret is deleted; onConfirm does the deleting.
@Composable
fun DeleteRegretDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The confirm button calls only onConfirm, not onDismiss. The dialog stays on screen for as
    // long as the caller keeps composing it, so onConfirm must also hide it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete Regret") },
        text = { Text("Are you sure you want to delete this regret? This action cannot be undone.") },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Delete", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
