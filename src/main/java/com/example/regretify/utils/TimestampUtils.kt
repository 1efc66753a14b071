package com.example.regretify.utils

import android.text.format.DateUtils
import android.util.Log
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Null, blank or otherwise failing input gives an empty string, while an unparseable one falls
 * back to its text before 'T' with dashes turned into slashes.
 */
fun formatTimestampRelative(timestampString: String?): String {
    if (timestampString.isNullOrBlank()) {
        return ""
    }
    return try {

        val instant = Instant.parse(timestampString)
        val timeMillis = instant.toEpochMilli()
        val nowMillis = System.currentTimeMillis()

        // Use Android's DateUtils to get a relative time string
        DateUtils.getRelativeTimeSpanString(
            timeMillis,
            nowMillis,
            DateUtils.MINUTE_IN_MILLIS, // Minimum resolution
            DateUtils.FORMAT_ABBREV_RELATIVE // Use abbreviated format
        ).toString()

    } catch (e: DateTimeParseException) {
        // Handle cases where the string isn't in the expected ISO 8601 format
        Log.e("TimestampUtil", "Failed to parse timestamp: $timestampString", e)
        // Fallback: Return the date part before 'T' if parsing fails
        timestampString.substringBefore("T").replace("-", "/")
    } catch (e: Exception) {
        // Catch other potential errors
        Log.e("TimestampUtil", "Error formatting relative time for: $timestampString", e)
        "" // Return empty on other errors
    }
}
