package fm.three20.android

import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Texts and content descriptions ("desc:…") of every Compose node under root. */
fun composeTexts(root: View): List<String> {
    val out = mutableListOf<String>()
    fun visitNode(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "desc:$it" }
        node.children.forEach(::visitNode)
    }
    fun visitView(view: View) {
        if (view is ViewRootForTest) visitNode(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) visitView(view.getChildAt(i))
    }
    visitView(root)
    return out
}

/** Runs the main looper (and lets IO threads work) until condition holds, or fails after timeoutMs. */
fun idleUntil(timeoutMs: Long = 15_000, what: String = "condition", state: () -> Any? = { null }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what: ${state()}")
        Thread.sleep(20)
    }
}

/**
 * Android's part of binding PlaybackService (Robolectric's own bindService connects nothing usable).
 * Destroy the returned service afterwards: media3 keeps session ids JVM-wide.
 */
fun bindPlaybackService(app: android.app.Application): org.robolectric.android.controller.ServiceController<fm.three20.android.playback.PlaybackService> {
    val service = org.robolectric.Robolectric.buildService(fm.three20.android.playback.PlaybackService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, fm.three20.android.playback.PlaybackService::class.java),
        service.get().onBind(android.content.Intent(androidx.media3.session.MediaLibraryService.SERVICE_INTERFACE)),
    )
    return service
}

/** PlaybackService bound for the length of block, then destroyed. */
fun withPlaybackService(app: android.app.Application, block: (fm.three20.android.playback.PlaybackService) -> Unit) {
    val service = bindPlaybackService(app)
    try { block(service.get()) } finally { service.destroy() }
}
