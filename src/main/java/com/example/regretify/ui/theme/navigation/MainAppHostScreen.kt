package com.example.regretify.ui.theme.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.example.regretify.RegretifyApplication
import com.example.regretify.network.SocketIoManager
import com.example.regretify.viewmodel.AuthScreenState
import com.example.regretify.viewmodel.AuthViewModel

/**
 * The signed-in shell. logout() (from the drawer or the profile) resets the auth state, leaving no
 * user once the status check is complete: the socket is then closed and the app returns to Login.
 */
@Composable
fun MainAppHostScreen(
    application: RegretifyApplication,
    authViewModel: AuthViewModel,
    rootNavController: NavHostController,
    authState: AuthScreenState,
    socketIoManager: SocketIoManager
) {
    LaunchedEffect(authState.checkStatusComplete, authState.loggedInUser) {
        if (authState.checkStatusComplete && authState.loggedInUser == null) {
            socketIoManager.disconnect()
            rootNavController.navigate(Screen.Login.route) {
                popUpTo(Screen.MainAppHost.route) { inclusive = true }
            }
        }
    }
    MainAppScaffold(app = application, authViewModel = authViewModel, outerNavController = rootNavController)
}
