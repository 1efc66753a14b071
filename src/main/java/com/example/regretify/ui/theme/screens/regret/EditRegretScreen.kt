package com.example.regretify.ui.theme.screens.regret

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.viewmodel.CreateRegretViewModel
import com.example.regretify.viewmodel.createViewModelFactory

// Edits one of my regrets: the form starts with its current text, category and year, and goes
// back once the change is saved.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditRegretScreen(app: RegretifyApplication, navController: NavController, regretId: String) {
    // Given a regretId, the create view model loads that regret and saves edits to it.
    val viewModel: CreateRegretViewModel = viewModel(
        key = "edit_$regretId",
        factory = createViewModelFactory(app, mapOf("regretId" to regretId))
    )
    val state by viewModel.uiState.collectAsState()
    val regretText by viewModel.regretText.collectAsState()
    val category by viewModel.category.collectAsState()
    val year by viewModel.year.collectAsState()

    LaunchedEffect(state.createSuccess) {
        if (state.createSuccess) {
            viewModel.consumeSuccessEvent()
            navController.popBackStack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit Regret") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        RegretForm(
            text = regretText,
            onTextChange = viewModel::onRegretTextChange,
            category = category,
            onCategoryChange = viewModel::onCategoryChange,
            year = year,
            onYearChange = viewModel::onYearChange,
            isSaving = state.isLoading,
            error = state.error,
            buttonLabel = "Save",
            onSubmit = viewModel::submitRegret,
            modifier = Modifier.padding(paddingValues)
        )
    }
}
