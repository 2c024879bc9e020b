package fm.three20.android

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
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
        reviveComposeDispatcher()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what: ${state()}")
        Thread.sleep(20)
    }
}

private var revivedFor: Any? = null

/**
 * Compose's UI dispatcher (AndroidUiDispatcher.Main, also the main thread's) lives as long as the
 * JVM. A test that ends while it has a dispatch or frame pending leaves it marked as scheduled when
 * Robolectric drops the main looper's queue, and Compose then stalls in every later test. Once per
 * test, its own callback is posted again, which runs what is queued and clears the marks.
 */
private fun reviveComposeDispatcher() {
    if (revivedFor === RuntimeEnvironment.getApplication()) return
    revivedFor = RuntimeEnvironment.getApplication()
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
    val callback = field("dispatchCallback")
    (field("handler") as Handler).post(callback as Runnable)
    dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
}

/**
 * Android's part of binding PlaybackService (Robolectric's own bindService connects nothing usable)
 * for the length of block. The service is destroyed afterwards: media3 keeps session ids JVM-wide.
 */
fun withPlaybackService(app: android.app.Application, block: (fm.three20.android.playback.PlaybackService) -> Unit) {
    val service = org.robolectric.Robolectric.buildService(fm.three20.android.playback.PlaybackService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, fm.three20.android.playback.PlaybackService::class.java),
        service.get().onBind(android.content.Intent(androidx.media3.session.MediaLibraryService.SERVICE_INTERFACE)),
    )
    try { block(service.get()) } finally { service.destroy() }
}
