package fm.three20.android

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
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
fun idleUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        reviveComposeDispatcher()
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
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

/** Clicks the nearest clickable node at or above the first node whose text or description is label. */
fun clickLabel(root: View, label: String) {
    fun find(node: SemanticsNode): SemanticsNode? {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return if (label in texts) node else node.children.firstNotNullOfOrNull(::find)
    }
    fun roots(view: View): List<SemanticsNode> =
        (if (view is ViewRootForTest) listOf(view.semanticsOwner.unmergedRootSemanticsNode) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())
    var node = roots(root).firstNotNullOfOrNull(::find) ?: return fail("no node labelled $label")
    while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: return fail("$label is not clickable")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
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
