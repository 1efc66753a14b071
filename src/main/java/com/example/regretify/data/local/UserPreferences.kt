/*
 * Keeps two pieces of user state in two separate stores: an auth token in a SharedPreferences file
 * and an onboarding flag in a DataStore. Token calls read and write synchronously, while
 * onboarding writes suspend and reads arrive through a Flow that emits again whenever the
 * DataStore changes. The stores never touch each other, so clear() removes only the token and
 * clearOnboardingStatus() only the flag.
 */
package com.example.regretify.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every UserPreferences instance shares one DataStore for this file,
 * because the library forbids two active DataStores on the same file in one process.
 */
private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "regretify_onboarding_prefs")

class UserPreferences(private val context: Context) {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("regretify_prefs", Context.MODE_PRIVATE)

    private object DataStoreKeys {
        val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed_ds")
    }

    // A read IOException becomes empty preferences, so collectors get false instead of an error;
    // any other exception still reaches the collector.
    val onboardingCompletedFlow: Flow<Boolean> = context.appDataStore.data
        .catch { exception ->
            if (exception is IOException) {
                Log.e("UserPreferences", "Error reading onboarding status from DataStore.", exception)
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            // Provide a default value if the preference is not set yet
            preferences[DataStoreKeys.ONBOARDING_COMPLETED] ?: false
        }

    // Auth token is stored in SharedPreferences
    fun saveAuthToken(token: String?) {
        // commit() blocks until written, unlike apply() in clear(); a null token removes the key.
        sharedPrefs.edit().putString("auth_token", token).commit()
        Log.d("UserPreferences", "Auth token saved (SharedPreferences).")
    }

    fun getAuthToken(): String? {
        return sharedPrefs.getString("auth_token", null)
    }

    fun clear() {
        sharedPrefs.edit().remove("auth_token").apply()
        Log.d("UserPreferences", "Auth token cleared (SharedPreferences).")
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.appDataStore.edit { settings ->
            settings[DataStoreKeys.ONBOARDING_COMPLETED] = completed
            Log.d("UserPreferences", "Onboarding completed status saved to DataStore: $completed")
        }
    }

    // Removes the stored onboarding flag from DataStore
    suspend fun clearOnboardingStatus() {
        // Once the key is removed, onboardingCompletedFlow emits false, the same as an explicit
        // false.
        context.appDataStore.edit { settings ->
            settings.remove(DataStoreKeys.ONBOARDING_COMPLETED)
        }
        Log.d("UserPreferences", "Onboarding status cleared from DataStore.")
    }

}
