/*
 * Tells apart the two profile images, the avatar and the cover.
 */
package com.example.regretify.ui.theme.screens.profile

enum class ImageTypeToUpdate {
    AVATAR,
    COVER;

}
