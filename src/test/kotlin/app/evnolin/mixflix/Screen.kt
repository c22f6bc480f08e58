/*
 * Test helper: drives MainActivity under Robolectric through its Compose semantics tree, letting
 * the main looper run while the app talks to the server stand-in on real threads.
 */
package app.evnolin.mixflix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.evnolin.mixflix.ui.TvViewModel
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalComposeUiApi::class)
class Screen {
    init {
        // The view model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Compose's main-thread dispatcher is static too: a dispatch that the last test's looper reset dropped leaves it waiting.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val model: TvViewModel get() = ViewModelProvider(controller.get())[TvViewModel::class.java]

    /** Runs the main looper for [millis], then lays out the Compose roots as a frame would. */
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots().forEach { it.measureAndLayoutForTest() }
    }

    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    private fun all(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::all)

    private fun roots() = views(controller.get().window.decorView).filterIsInstance<RootForTest>()

    fun nodes() = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()

    private fun label(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    fun texts() = nodes().mapNotNull(::label)

    private fun button(node: SemanticsNode) = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }

    /** Waits for a node whose text or description is, or else contains, [text], scrolling lists down meanwhile. */
    fun find(text: String, scroll: Boolean = true, clickable: Boolean = false): SemanticsNode {
        repeat(200) {
            idle()
            val labelled = nodes().filter { !clickable || button(it) != null }.map { it to label(it).orEmpty() }
            (labelled.firstOrNull { it.second == text } ?: labelled.firstOrNull { text in it.second })?.let { return it.first }
            if (scroll) nodes().filter { SemanticsProperties.VerticalScrollAxisRange in it.config }
                .forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 300f) }
            Thread.sleep(20)
        }
        throw AssertionError("\"$text\" not on screen: ${texts()}")
    }

    fun click(text: String) {
        button(find(text, clickable = true))!!.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Lets the app run until [done] holds, for up to ten seconds. */
    fun until(done: () -> Boolean) {
        repeat(200) { idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out on ${texts()}")
    }
}
