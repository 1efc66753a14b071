/*
 * Turns the view model's onUsernameChange into a plain (String) -> Unit callback, passing each
 * value unchanged.
 */
package com.example.regretify.ui.theme.screens.profile

import com.example.regretify.viewmodel.EditProfileViewModel

internal class EditProfileUsernameChange(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onUsernameChange(value)
    }
}
