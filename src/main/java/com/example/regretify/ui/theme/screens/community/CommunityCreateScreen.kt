/*
 * Form for creating a community: name, description and an open or request join type, all held in
 * CommunityCreateViewModel's uiState and changed only through its callbacks. The Create button
 * calls createCommunity and is disabled, showing a small spinner, while isLoading is true; an
 * error from the state is shown inline above it. When the state reports success together with a
 * created id, the screen navigates to that community's detail page and then tells the view model
 * the success event was consumed. JoinTypeOption draws one radio row per join type, both rows
 * reading the same selected value.
 */
package com.example.regretify.ui.theme.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.CommunityJoinType
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.CommunityCreateViewModel
import com.example.regretify.viewmodel.ViewModelFactory

/**
 * Keeps no form state of its own: every field is read from uiState and each edit is sent back to
 * the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityCreateScreen(app: RegretifyApplication, navController: NavController) {
    val viewModel: CommunityCreateViewModel = viewModel(factory = ViewModelFactory(app))
    val state by viewModel.uiState.collectAsState()

    // On success the new community's page replaces this form on the back stack.
    LaunchedEffect(state.createSuccess) {
        // Read once before the check: a success without an id does nothing, and the effect reruns
        // only when createSuccess changes.
        val id = state.createdCommunityId
        if (state.createSuccess && id != null) {
            navController.navigate(Screen.CommunityDetail.createRoute(id)) {
                popUpTo(Screen.CommunityCreate.route) { inclusive = true }
            }
            // Consuming after navigating clears the success flag so the same event cannot navigate
            // twice.
            viewModel.consumeSuccessEvent()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Create Community") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = state.name,
                onValueChange = viewModel::onNameChange,
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = state.description,
                onValueChange = viewModel::onDescriptionChange,
                label = { Text("Description") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            Text("Who can join", style = MaterialTheme.typography.titleSmall)
            // Both options compare against the one state.joinType, so exactly the matching row
            // shows as checked.
            JoinTypeOption("Open: anyone can join", CommunityJoinType.OPEN, state.joinType, viewModel::onJoinTypeChange)
            JoinTypeOption("Request: admins approve members", CommunityJoinType.REQUEST, state.joinType, viewModel::onJoinTypeChange)
            // Errors appear inline below the options rather than as a toast, and remain until the
            // state's error becomes null.
            state.error?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            // Disabled while loading so a second create cannot be sent during the first.
            Button(
                onClick = viewModel::createCommunity,
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (state.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                } else {
                    Text("Create")
                }
            }
        }
    }
}

/**
 * One radio row: the whole Row is the selectable target with the RadioButton role, so tapping the
 * label selects the option too.
 */
@Composable
private fun JoinTypeOption(
    label: String,
    joinType: CommunityJoinType,
    selected: CommunityJoinType,
    onSelect: (CommunityJoinType) -> Unit
) {
    Row(
        modifier = Modifier.selectable(selected = joinType == selected, onClick = { onSelect(joinType) }, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick = null leaves clicks to the Row, so there is a single handler and a single touch
        // target.
        RadioButton(selected = joinType == selected, onClick = null)
        Text(label)
    }
}
