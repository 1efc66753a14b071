/*
 * Drives the profile editor from an EditProfileViewModel whose state is collected once and read
 * through state.value everywhere, including by the top-bar action that receives the State itself.
 * One content picker serves both images. The tapped image sets which kind the pending pick is for,
 * and the result callback opens the file, works out its MIME type and file name, and hands the
 * stream to the matching update call. Two effects react to state: one leaves the screen after a
 * successful save, and one shows errors as toasts before clearing them. Text fields show the
 * state's input values and forward edits to handlers built from the view model.
 */
package com.example.regretify.ui.theme.screens.profile

import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.RegretifyApplication
import com.example.regretify.viewmodel.EditProfileViewModel
import com.example.regretify.viewmodel.ViewModelFactory

// Edits the signed-in user's name, username, bio, location, website, avatar and cover image.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(app: RegretifyApplication, navController: NavController) {
    val viewModel: EditProfileViewModel = viewModel(factory = ViewModelFactory(app))
    // Kept as a State, not delegated: the top-bar pieces take State<EditProfileState>.
    val state = viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // One picker serves both images; this remembers which one the pending pick is for.
    val imageTypeToUpdate = remember { mutableStateOf(ImageTypeToUpdate.AVATAR) }
    // GetContent delivers null when the user backs out of the picker, and the callback then does
    // nothing.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val resolver = context.contentResolver
        // If the resolver cannot open the chosen uri, the pick is dropped without a message.
        val inputStream = resolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
        // A provider that reports no type is treated as JPEG.
        val mimeType = resolver.getType(uri) ?: "image/jpeg"
        // The display name comes from the first row of the provider's metadata, and use closes the
        // cursor. With no cursor, no row or no name, a name is built from the time and the MIME
        // subtype; for example, image/png gives image_<millis>.png.
        val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: "image_${System.currentTimeMillis()}.${mimeType.substringAfter('/')}"
        // The repository reads and closes the stream.
        when (imageTypeToUpdate.value) {
            // The stream, name and type are passed on unread; only the chosen kind decides which
            // upload starts.
            ImageTypeToUpdate.AVATAR -> viewModel.updateAvatar(inputStream, fileName, mimeType)
            ImageTypeToUpdate.COVER -> viewModel.updateCoverImage(inputStream, fileName, mimeType)
        }
    }

    LaunchedEffect(state.value.updateSuccess) {
        // The check is needed because the effect also runs with the initial false value. Only a
        // true flag consumes the event and leaves the screen.
        if (state.value.updateSuccess) {
            viewModel.consumeSuccessEvent()
            navController.popBackStack()
        }
    }
    LaunchedEffect(state.value.error) {
        state.value.error?.let {
            // Only a non-null error shows a toast; null values, including the first run, are
            // skipped by let.
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit Profile") },
                navigationIcon = { EditProfileBackButton(navController) },
                actions = { EditProfileTopBarAction(viewModel, state) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        if (state.value.isLoadingInitial) {
            // During the initial load, a centred spinner stands in for the whole form.
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Cover image; tap to pick a new one.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .clickable {
                        // The kind is set before launching because the picker callback reads it
                        // only when the result returns.
                        imageTypeToUpdate.value = ImageTypeToUpdate.COVER
                        imagePicker.launch("image/*")
                    },
                contentAlignment = Alignment.Center
            ) {
                // A blank cover URL becomes null, so no remote load is attempted. The bundled
                // cover drawable, used as both placeholder and error image, is shown instead.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(state.value.user?.coverImage?.takeIf { it.isNotBlank() })
                        .placeholder(R.drawable.cover)
                        .error(R.drawable.cover)
                        .build(),
                    contentDescription = "Cover Image",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // A spinner is drawn over the image while the cover upload runs.
                if (state.value.isUploadingCover) CircularProgressIndicator()
            }
            // Avatar; tap to pick a new one.
            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable {
                        // Same order as for the cover: mark the avatar as the target, then open
                        // the picker for any image type.
                        imageTypeToUpdate.value = ImageTypeToUpdate.AVATAR
                        imagePicker.launch("image/*")
                    },
                contentAlignment = Alignment.Center
            ) {
                // As with the cover, a blank avatar URL becomes null and the bundled profile
                // drawable is shown.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(state.value.user?.avatar?.takeIf { it.isNotBlank() })
                        .placeholder(R.drawable.userprofff)
                        .error(R.drawable.userprofff)
                        .build(),
                    contentDescription = "Avatar",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // A spinner covers the avatar while its upload runs.
                if (state.value.isUploadingAvatar) CircularProgressIndicator()
            }

            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each field shows the matching input from state and passes every edit to a
                // handler made from the view model. Typed text appears only after it comes back
                // through state.
                OutlinedTextField(
                    value = state.value.nameInput,
                    onValueChange = EditProfileNameChange(viewModel),
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = state.value.usernameInput,
                    onValueChange = EditProfileUsernameChange(viewModel),
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Bio is the one field left multi-line.
                OutlinedTextField(
                    value = state.value.bioInput,
                    onValueChange = EditProfileBioChange(viewModel),
                    label = { Text("Bio") },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = state.value.locationInput,
                    onValueChange = EditProfileLocationChange(viewModel),
                    label = { Text("Location") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = state.value.websiteInput,
                    onValueChange = EditProfileWebsiteChange(viewModel),
                    label = { Text("Website") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
