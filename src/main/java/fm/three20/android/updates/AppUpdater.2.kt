package fm.three20.android.updates

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import java.net.URI
import java.security.MessageDigest

// Only HTTPS APK downloads below /downloads/ on the known hosts, without user info or a custom port.
fun isTrustedUpdateUrl(value: String?): Boolean {
    // A null or malformed value returns false rather than throwing.
    return runCatching {
        val url = URI(value ?: return@runCatching false)
        url.scheme == "https" &&
            setOf("beispielradio.example", "app.beispielradio.example").contains(url.host) &&
            url.userInfo == null && (url.port == -1 || url.port == 443) &&
            if (url.path.startsWith("/downloads/")) url.path.endsWith(".apk") else false
    }.getOrDefault(false)
}

// Lowercase hex SHA-256 fingerprints of the package's signing certificates.
internal fun PackageInfo.signerSha256s(): Set<String> {
    val signatures: List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo = signingInfo ?: return emptySet()
        // With several signers there is no rotation history, so the current signers are hashed;
        // otherwise every certificate in the rotation history is.
        if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners.toList()
        else signingInfo.signingCertificateHistory.toList()
    } else {
        @Suppress("DEPRECATION") this.signatures?.toList().orEmpty()
    }
    // Each digest becomes 64 lowercase hex characters, and duplicates collapse in the set.
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }.toSet()
}
