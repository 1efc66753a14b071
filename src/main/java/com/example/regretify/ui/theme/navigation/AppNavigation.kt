package com.example.regretify.ui.theme.navigation

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.ui.theme.screens.auth.LoginScreen
import com.example.regretify.ui.theme.screens.onboarding.OnboardingScreen
import com.example.regretify.viewmodel.AuthViewModel
import com.example.regretify.viewmodel.ViewModelFactory

// Top-level Composable for the entire navigation graph.
@Composable
fun AppNavigation(application: RegretifyApplication) {
    val navController = rememberNavController()
    val context = LocalContext.current

    // Every screen below receives this one instance, scoped to the current store owner. Login
    // state is therefore shared between Login and MainAppHost.
    val authViewModel: AuthViewModel = viewModel(
        factory = ViewModelFactory(application)
    )
    val authState by authViewModel.screenState.collectAsState() // For login success & check status
    val socketIoManager = application.socketIoManager

    val userPreferences = application.userPreferences
    // onboardingCompleted is null until the preference has been read
    val onboardingCompleted by userPreferences.onboardingCompletedFlow.collectAsState(null)

    // Show errors from AuthViewModel as a toast
    LaunchedEffect(authState.error) {
        authState.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            // Clearing the error resets the effect key. A later identical message then changes the
            // key again and shows a new toast.
            authViewModel.clearError()
        }
    }

    // This uses remember rather than rememberSaveable, so the route choice is made again if the
    // composition is recreated.
    var initialRouteDetermined by remember { mutableStateOf(false) }
    // State to hold the actual start destination, initially null.
    // This helps to delay rendering NavHost until onboarding and auth states are loaded.
    var actualStartDestination by remember { mutableStateOf<String?>(null) }

    // The keys restart this effect whenever any of the three values changes, but the
    // initialRouteDetermined guard means only the first complete set picks the route. A later
    // login or logout does not change the start destination.
    LaunchedEffect(onboardingCompleted, authState.checkStatusComplete, authState.isLoginSuccess) {
        // Only determine start destination ONCE, and only when needed states are available
        if (!initialRouteDetermined) {
            // Both the preference read and the auth status check must have finished. An unread
            // preference is still null, so it is not treated as false.
            if (onboardingCompleted != null && authState.checkStatusComplete) {
                actualStartDestination = when {
                    // Unfinished onboarding takes priority over an existing login.
                    onboardingCompleted == false -> Screen.Onboarding.route
                    authState.isLoginSuccess -> Screen.MainAppHost.route // Authenticated, go to main app
                    else -> Screen.Login.route // Not authenticated, but onboarding done, go to Login
                }
                // This is set only on the ready branch, so the Splash fallback can still be
                // replaced on a later run.
                initialRouteDetermined = true
                Log.d("AppNavigation", "Determined Start Destination: $actualStartDestination (Onboarding: $onboardingCompleted, Login Success: ${authState.isLoginSuccess})")
            } else {
                // Fall back to Splash until the initial states are ready.
                actualStartDestination = Screen.Splash.route
                Log.d("AppNavigation", "Initial states not fully ready (Onboarding: $onboardingCompleted, AuthCheck: ${authState.checkStatusComplete}), defaulting to Splash temporarily.")
            }
        }
    }


    // Render NavHost only when actualStartDestination is determined
    if (actualStartDestination != null) {
        NavHost(navController = navController, startDestination = actualStartDestination!!) {

            composable(Screen.Splash.route) {
                // The same loading indicator as before the NavHost exists, until the start route is known.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            composable(Screen.Onboarding.route) {
                // Pass navController to OnboardingScreen for navigation calls
                OnboardingScreen(application = application, navController = navController)
            }

            composable(Screen.Login.route) {
                LoginScreen(
                    navController = navController,
                    viewModel = authViewModel,
                    authState = authState,
                    socketIoManager = socketIoManager
                )
            }

            composable(Screen.MainAppHost.route) {
                MainAppHostScreen(
                    application = application,
                    authViewModel = authViewModel,
                    rootNavController = navController,
                    authState = authState,
                    socketIoManager = socketIoManager
                )
            }
        }
    } else {
        // Show a full-screen loading or blank screen
        // while onboarding and auth status are being determined.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
            // This runs during composition, so it logs on every recomposition while the
            // destination is null.
            Log.d("AppNavigation", "actualStartDestination is still null, showing root loading indicator.")
        }
    }
}
