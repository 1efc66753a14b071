/*
 * Builds the contents of a modal navigation drawer: a tappable profile header filled from the auth
 * view model's logged-in user, three route entries, and a settings and logout group pinned to the
 * bottom. The current back-stack entry is observed so that the entry whose route matches the
 * visible destination is drawn as selected. Each navigating action calls navigate with
 * launchSingleTop and then onCloseDrawer. The caller owns the drawer's open state, and this code
 * only reads state and sends navigation or logout requests.
 */
package com.example.regretify.ui.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.AuthViewModel

/**
 * Draws the drawer sheet; onCloseDrawer is called after every item click, so the caller decides
 * how the drawer is dismissed.
 */
@Composable
fun AppDrawerContent(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    onCloseDrawer: () -> Unit
) {
    // Get the user profile data from ViewModel
    val authState by authViewModel.screenState.collectAsState();
    // The user may be null, and every use below has a fallback, so the header still renders before
    // login data arrives.
    val user = authState.loggedInUser
    // Coil's ImageRequest.Builder needs a Context, and it is read here because LocalContext can
    // only be read inside composition.
    val context = LocalContext.current
    
    // Holding this as state makes the drawer recompose after each navigation, so the highlighted
    // item follows the visible screen.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is null before the graph has a destination, and in that case no item compares equal, so
    // nothing is selected.
    val currentRoute = navBackStackEntry?.destination?.route

    ModalDrawerSheet(
    ) {
        // fillMaxSize gives the column a bounded height, which the weighted Spacer below needs to
        // push the bottom group down.
        Column(modifier=Modifier.fillMaxSize()) {

            //profile data
            Box(modifier= Modifier
                .fillMaxWidth()
                .height(180.dp)
                .padding(16.dp),
                contentAlignment = Alignment.BottomStart
                ){
                // The whole header is clickable and does the same as the "your profile" item.
                Column(modifier=Modifier.clickable {
                    // launchSingleTop stops a second Profile copy from being pushed when Profile
                    // is already on top of the back stack.
                    navController.navigate(Screen.Profile.route){launchSingleTop=true}
                    // The drawer closes only after navigate has been requested.
                    onCloseDrawer()
                }) {
                    // takeIf turns a blank avatar string into null, so a blank value is never sent
                    // as an address, and the same drawable serves as placeholder while loading and
                    // as the error image.
                    val imageRequest = ImageRequest.Builder(context)
                        .data(user?.avatar?.takeIf { it.isNotBlank() })
                        .placeholder(R.drawable.userprofff)
                        .error(R.drawable.userprofff)
                        .crossfade(true)
                        .build()
                    
                     // clip comes before background, so the surface colour fills only the circle
                     // behind any transparent avatar pixels.
                     AsyncImage(
                         model = imageRequest,
                         contentDescription = "User Avatar",
                         modifier = Modifier
                            .size(70.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface),
                     )
                    // The 8.dp gap keeps the username from touching the avatar.
                    Spacer(modifier=Modifier.height(8.dp));
                    // The name falls back to "User" when there is no logged-in user or no
                    // username.
                    Text(
                        user?.username ?: "User",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The email falls back to an empty string, so the header keeps the same
                    // children with or without a user.
                    Text(
                        user?.email ?: "",
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            //  Main Navigation

            //profile
            NavigationDrawerItem(
                label = { Text("your profile") },
                icon = { Icon(Icons.Default.Person, contentDescription = "profile") },
                selected = currentRoute == Screen.Profile.route,
                onClick = {
                    navController.navigate(Screen.Profile.route){launchSingleTop=true}
                    onCloseDrawer()
                },
                modifier=Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
            )
            // my blogs
            NavigationDrawerItem(
                label = { Text("Mr. Blogs") },
                icon = { Icon(painterResource(R.drawable.postmanbook), contentDescription = "your blogs") },

                selected = currentRoute == Screen.Bookmarks.route,

                onClick = {
                    navController.navigate(Screen.Bookmarks.route) {
                        // The "Mr. Blogs" entry is marked selected only when the current route
                        // equals Screen.Bookmarks.route.
                        launchSingleTop = true
                    }
                    onCloseDrawer()
                }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
            )

            // Communities
            NavigationDrawerItem(
                label = { Text("Communities") },
                icon = { Icon(Icons.Default.Group, contentDescription = "group") },
                selected = currentRoute == Screen.CommunityList.route,
                onClick = { navController.navigate(Screen.CommunityList.route){
                    // The same single-top rule applies here as for the other route entries.
                    launchSingleTop = true
                }
                onCloseDrawer() },
                modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
            )

            // Spacer to push settings to the bottom
            Spacer(Modifier.weight(1f))
            // The Settings and Log Out entries below have no route, so they are never selected.
            // Settings only closes the drawer, while Log Out calls authViewModel.logout() before
            // closing and does no navigation itself.
            Divider(modifier= Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            
            //Settings
            NavigationDrawerItem(
                label = { Text("Settings") },
                icon = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
                selected = false,
                onClick = { onCloseDrawer() } ,
                modifier=Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
            )
            //logout
            NavigationDrawerItem(
                label = { Text("Log Out") },
                icon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Log Out") },
                selected = false,
                onClick = {authViewModel.logout();onCloseDrawer()  },
                modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
            )
            // This leaves an 8.dp margin under Log Out at the bottom edge of the sheet.
            Spacer(Modifier.height(8.dp))
        }
    }
}
