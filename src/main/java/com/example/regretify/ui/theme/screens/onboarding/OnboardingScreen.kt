/*
 * Walks a first-time user through a fixed list of three pages, one at a time, with the current
 * page chosen by an index that survives configuration changes. Each page supplies a title, a
 * description and an illustration. A row of dots marks the current index, and the main button
 * advances until the last page, where it becomes Finish. Finish and Skip both run one shared
 * finish lambda.
 */
package com.example.regretify.ui.theme.screens.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.regretify.R
import com.example.regretify.RegretifyApplication
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.ViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The list order is the page order. The page count sets how many dots are drawn and which index
 * counts as last.
 */
private val onboardingPages = listOf(
    OnboardingPage(
        title = "Share your regrets",
        description = "Write down what you regret, openly or anonymously, and let it go.",
        illustrationResId = R.drawable.onboarding_share
    ),
    OnboardingPage(
        title = "You are not alone",
        description = "React, comment and chat with people who have been there too.",
        illustrationResId = R.drawable.onboarding_connect
    ),
    OnboardingPage(
        title = "Find your community",
        description = "Join communities and talk it through together.",
        illustrationResId = R.drawable.onboarding_community
    )
)

/** The first-start pages; Skip or Finish stores that onboarding is done and opens Login. */
@Composable
fun OnboardingScreen(application: RegretifyApplication, navController: NavHostController) {
    val viewModel: OnboardingViewModel = viewModel(factory = ViewModelFactory(application))
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the index across rotation and process recreation. Only Next changes
    // it, and only before the last page, so it stays within 0..lastIndex and the list lookup below
    // cannot go out of range. With three pages it runs 0, 1, 2.
    var pageIndex by rememberSaveable { mutableIntStateOf(0) }
    val page = onboardingPages[pageIndex]
    val isLastPage = pageIndex == onboardingPages.lastIndex

    // The flag is written before leaving, so popping this screen cannot cancel the write. Main:
    // navigation must run on the main thread, whichever thread the write resumes on.
    val finish: () -> Unit = {
        scope.launch(Dispatchers.Main) {
            viewModel.setOnboardingCompleted()
            navController.navigate(Screen.Login.route) {
                // Inclusive also removes the onboarding entry itself, so Back from Login does not
                // return here.
                popUpTo(Screen.Onboarding.route) { inclusive = true }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 48 dp height keeps the rest of the layout from moving up when Skip is hidden.
        Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.CenterEnd) {
            // On the last page Skip is hidden, since Finish does the same thing there.
            if (!isLastPage) {
                TextButton(onClick = finish) { Text("Skip", color = Color.White) }
            }
        }
        // This spacer and the one after the description take equal shares of the free height. That
        // centres the illustration and text between the top row and the controls.
        Spacer(modifier = Modifier.weight(1f))
        Image(
            painter = painterResource(page.illustrationResId),
            contentDescription = page.title,
            modifier = Modifier.size(200.dp)
        )
        Spacer(modifier = Modifier.height(32.dp))
        Text(page.title, color = Color.White, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            page.description,
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One dot per page; the dot at the current index is green and the rest are grey.
            onboardingPages.indices.forEach { index ->
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(if (index == pageIndex) Color(0xFF059669) else Color.Gray, CircleShape)
                )
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Example with three pages: Next on index 0 goes to 1, and on index 1 goes to 2. On index
        // 2 the button reads Finish and calls finish instead.
        Button(
            onClick = { if (isLastPage) finish() else pageIndex++ },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
        ) {
            Text(if (isLastPage) "Finish" else "Next", color = Color.White)
        }
    }
}
