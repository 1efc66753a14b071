/*
 * Provides a form for writing a regret, used for creating and, through RegretFormScreen, for
 * editing. CreateRegretScreen builds a CreateRegretViewModel and hands it to RegretFormScreen.
 * That screen collects the view model's text, category, year and ui state, and passes them with
 * the view model's change handlers to the stateless RegretForm. Every keystroke goes to the view
 * model and comes back through its flows. Submitting calls submitRegret, and once the state
 * reports createSuccess the event is consumed and the screen pops itself off the back stack.
 */
package com.example.regretify.ui.theme.screens.regret

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.viewmodel.CreateRegretViewModel
import com.example.regretify.viewmodel.ViewModelFactory

// Writes a new regret: its text, with an optional category and year. Goes back once it is posted.
@Composable
fun CreateRegretScreen(app: RegretifyApplication, navController: NavController) {
    // No key is given, so this uses the default instance of CreateRegretViewModel for the current
    // ViewModelStoreOwner, with the factory used only on first creation.
    RegretFormScreen(viewModel(factory = ViewModelFactory(app)), navController, title = "New Regret", buttonLabel = "Post")
}

// The create and edit screens: the form over CreateRegretViewModel, going back once it is saved.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegretFormScreen(viewModel: CreateRegretViewModel, navController: NavController, title: String, buttonLabel: String) {
    // The ui state flow carries loading, error and success, while the field values come from
    // separate flows, so typing only changes those three.
    val state by viewModel.uiState.collectAsState()
    val regretText by viewModel.regretText.collectAsState()
    val category by viewModel.category.collectAsState()
    val year by viewModel.year.collectAsState()

    // Keyed on createSuccess, so this runs when the flag turns true. Consuming it before popping
    // clears the one-shot flag, so a later recomposition with the same view model does not
    // navigate back a second time.
    LaunchedEffect(state.createSuccess) {
        if (state.createSuccess) {
            viewModel.consumeSuccessEvent()
            navController.popBackStack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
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
            buttonLabel = buttonLabel,
            onSubmit = viewModel::submitRegret,
            modifier = Modifier.padding(paddingValues)
        )
    }
}

// The text, category and year fields with the error line and the submit button; shared by the
// create and edit screens.
@Composable
fun RegretForm(
    text: String,
    onTextChange: (String) -> Unit,
    category: String,
    onCategoryChange: (String) -> Unit,
    year: String,
    onYearChange: (String) -> Unit,
    isSaving: Boolean,
    error: String?,
    buttonLabel: String,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier, which carries the Scaffold padding, is applied first. The 16.dp
    // padding comes after verticalScroll, so it sits inside the scrolled content.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Every field is disabled while saving, so the values cannot change under a submit in
        // progress.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            label = { Text("What do you regret?") },
            minLines = 4,
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = category,
            onValueChange = onCategoryChange,
            label = { Text("Category (optional)") },
            singleLine = true,
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth()
        )
        // The number keyboard is only a hint to the input method: pasted or other non-digit text
        // still reaches onYearChange unchanged, and any checking is left to the view model.
        OutlinedTextField(
            value = year,
            onValueChange = onYearChange,
            label = { Text("Year (optional)") },
            singleLine = true,
            enabled = !isSaving,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        // A null error takes no space, so the button moves up when the error clears.
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The button is disabled while saving to prevent a second submit, and its label is
        // replaced by a small spinner for that time.
        Button(
            onClick = onSubmit,
            enabled = !isSaving,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669), contentColor = Color.White),
            modifier = Modifier.fillMaxWidth()
        ) {
            if (isSaving) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(buttonLabel)
        }
    }
}
