/*
 * Turns the view model's onBioChange into a plain (String) -> Unit callback, passing each value
 * unchanged.
 */
package com.example.regretify.ui.theme.screens.profile

import com.example.regretify.viewmodel.EditProfileViewModel

internal class EditProfileBioChange(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onBioChange(value)
    }
}
