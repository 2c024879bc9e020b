/*
 * Validates an FCM data map into a message. Any missing, oversized or unknown field makes parse
 * return null.
 */
package fm.three20.android.push

import java.util.UUID

data class CmsPushMessage(
    val id: String,
    val title: String,
    val body: String,
    val destination: String,
) {
    companion object {
        // Only these app destinations are accepted from untrusted push payloads.
        val destinations = setOf("live", "program", "history", "info")

        fun parse(data: Map<String, String>): CmsPushMessage? {
            val id = data["message_id"]
                ?.takeIf { runCatching { UUID.fromString(it).toString() }.getOrNull() == it.lowercase() }
                ?: return null
            // Lengths are checked after trimming, and the trimmed text is stored.
            val title = data["title"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 160 } ?: return null
            val body = data["body"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 800 } ?: return null
            // The destination is not trimmed, so it must match exactly.
            val destination = data["destination"]?.takeIf(destinations::contains) ?: return null
            return CmsPushMessage(id, title, body, destination)
        }
    }
}
