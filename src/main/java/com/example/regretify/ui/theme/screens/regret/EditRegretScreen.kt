package com.example.regretify.ui.theme.screens.regret

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.viewmodel.CreateRegretViewModel
import com.example.regretify.viewmodel.createViewModelFactory

// Edits one of my regrets: the form starts with its current text, category and year, and goes
// back once the change is saved.
@Composable
fun EditRegretScreen(app: RegretifyApplication, navController: NavController, regretId: String) {
    // Given a regretId, the create view model loads that regret and saves edits to it.
    val viewModel: CreateRegretViewModel = viewModel(
        key = "edit_$regretId",
        factory = createViewModelFactory(app, mapOf("regretId" to regretId))
    )
    RegretFormScreen(viewModel, navController, title = "Edit Regret", buttonLabel = "Save")
}
