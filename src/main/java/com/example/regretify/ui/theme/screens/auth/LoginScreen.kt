/*
 * Login form whose email, password and username fields are bound to AuthViewModel flows and write
 * back through its change callbacks. A toggle switches between log-in and sign-up mode, which
 * decides both the visible username field and whether the main button calls register() or login().
 * An effect keyed on authState.isLoginSuccess opens the socket, replaces Login with the main shell
 * on the back stack, then resets the flag. The Google button opens an account picker dialog whose
 * id token goes to onGoogleSignInResult. While authState.isLoading, a spinner replaces both
 * buttons, so neither can be pressed during a request.
 */
package com.example.regretify.ui.theme.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.regretify.googlesignin.GoogleAccountPickerDialog
import com.example.regretify.network.SocketIoManager
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.AuthScreenState
import com.example.regretify.viewmodel.AuthViewModel

/**
 * Log in, sign up (with a username) or continue with Google. Errors are toasted by AppNavigation;
 * a success (also a session restored at start) opens the main shell.
 */
@Composable
fun LoginScreen(
    navController: NavHostController,
    viewModel: AuthViewModel,
    authState: AuthScreenState,
    socketIoManager: SocketIoManager
) {
    val email by viewModel.email.collectAsState()
    val password by viewModel.password.collectAsState()
    val username by viewModel.username.collectAsState()
    // rememberSaveable keeps the chosen mode across configuration changes; the password visibility
    // and picker flags below reset instead.
    var isSignUp by rememberSaveable { mutableStateOf(false) }
    // Kept as the MutableState object rather than a delegated value because PasswordToggleIcon
    // receives the state itself.
    val passwordVisible = remember { mutableStateOf(false) }
    var showGooglePicker by remember { mutableStateOf(false) }

    // Keyed on the flag, so the effect restarts on every change but acts only when it is true.
    LaunchedEffect(authState.isLoginSuccess) {
        if (authState.isLoginSuccess) {
            // The socket is opened here on login; MainAppHostScreen closes it once no user is
            // logged in.
            socketIoManager.connect()
            navController.navigate(Screen.MainAppHost.route) {
                // inclusive removes Login itself, so Back from the shell does not return to this
                // form.
                popUpTo(Screen.Login.route) { inclusive = true }
            }
            // Clearing the flag after navigating stops a later recomposition from navigating
            // again.
            viewModel.resetLoginSuccessFlag()
        }
    }

    if (showGooglePicker) {
        // Hides the picker before handing the returned id token to the view model.
        GoogleAccountPickerDialog { idToken ->
            showGooglePicker = false
            viewModel.onGoogleSignInResult(idToken)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Regretify", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            if (isSignUp) "Create your account" else "Welcome back",
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The username field shows only in sign-up mode; its value stays in the view model when
        // the mode is toggled off.
        if (isSignUp) {
            OutlinedTextField(
                value = username,
                onValueChange = viewModel::onUsernameChange,
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        OutlinedTextField(
            value = email,
            onValueChange = viewModel::onEmailChange,
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = viewModel::onPasswordChange,
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = { PasswordToggleIcon(passwordVisible)() },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(24.dp))
        if (authState.isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(40.dp))
        } else {
            // One button serves both modes: register() in sign-up mode, login() otherwise.
            Button(
                onClick = { if (isSignUp) viewModel.register() else viewModel.login() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
            ) {
                Text(if (isSignUp) "Sign Up" else "Log In", color = Color.White)
            }
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(onClick = { showGooglePicker = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Continue with Google", color = Color.White)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Toggling only switches the form; the typed email and password are kept.
        TextButton(onClick = { isSignUp = !isSignUp }) {
            Text(
                if (isSignUp) "Already have an account? Log in" else "No account yet? Sign up",
                color = Color(0xFF38BDF8)
            )
        }
    }
}
