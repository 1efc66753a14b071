/*
 * Turns the view model's onNameChange into a plain (String) -> Unit callback, passing each value
 * unchanged.
 */
package com.example.regretify.ui.theme.screens.profile

import com.example.regretify.viewmodel.EditProfileViewModel

internal class EditProfileNameChange(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNameChange(value)
    }
}
