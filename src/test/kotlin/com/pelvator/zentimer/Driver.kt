package com.pelvator.zentimer

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Starts the app as Android does and drives its Compose screens through their semantics. */
class Driver {
    /** Raw resource ids of every sound that a MediaPlayer was created for. */
    val played = mutableListOf<Int>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /**
     * The engine is a process-wide object that Robolectric keeps from test to test; its init is
     * let to run again against this test's application.
     */
    fun reset() {
        // An earlier test's activity is ended, so its composition stops ticking the engine.
        last?.let { runCatching { it.pause().stop().destroy() } }
        last = null
        TimerEngine::class.java.getDeclaredField("app").apply { isAccessible = true }.set(TimerEngine, null)
    }

    fun start(): Driver {
        reset()
        // Compose's main dispatcher and its Choreographer outlive a test, while the looper's clock
        // and queue start again: a frame time or a dispatch marked pending by an earlier test would
        // hold every frame and every coroutine back.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun clear(type: Class<*>, target: Any, vararg fields: Pair<String, Any>) = fields.forEach { (name, value) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        }
        clear(Choreographer::class.java, main.choreographer, "mLastFrameTimeNanos" to 0L, "mFrameScheduled" to false)
        clear(AndroidUiDispatcher::class.java, main, "scheduledTrampolineDispatch" to false, "scheduledFrameDispatch" to false)
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            rawIds.firstOrNull { DataSource.toDataSource("android.resource://com.pelvator.zentimer/$it") == ds }?.let(played::add)
            ShadowMediaPlayer.MediaInfo(400, 0)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        last = controller
        idle()
        return this
    }

    companion object {
        private var last: ActivityController<MainActivity>? = null
    }

    private val rawIds = R.raw::class.java.fields.map { it.getInt(null) }

    /**
     * Runs the main looper for [ms] of its clock. A running session asks for a frame every frame,
     * and each frame moves Robolectric's clock on, so tasks are run one by one up to the end.
     */
    fun idle(ms: Long = 300) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        while (true) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < end) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun roots(): List<ViewRootForTest> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull(::find)

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun textsOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap(::textsOf)

    fun has(text: String) = texts().any { it == text }

    /** The clickable node that shows [text], with the page laid out first, as the user sees it. */
    fun node(text: String): SemanticsNode {
        roots().forEach { it.measureAndLayoutForTest() }
        return nodes().lastOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && text in textsOf(n)
        } ?: error("no clickable \"$text\" in ${texts()}")
    }

    /** Clicks through the node's semantics action, as accessibility would. */
    fun click(text: String) {
        val n = node(text)
        assertTrue("\"$text\" is disabled", n.config.getOrNull(SemanticsProperties.Disabled) == null)
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** A real finger tap at the node's centre (or at a point in the activity's window). */
    fun tap(text: String) {
        val b = node(text).boundsInWindow
        tapAt(b.center.x, b.center.y)
    }

    fun tapAt(x: Float, y: Float) {
        val view = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(50)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * A service made as Android makes it. Its lifecycle is called straight, since Robolectric's
     * controller would idle the looper, and a running session's frames would run it to its end.
     */
    fun service(intent: Intent): TimerService =
        Robolectric.buildService(TimerService::class.java, intent).get().also {
            it.onCreate()
            it.onStartCommand(intent, 0, 1)
        }

    /** Moves the clock on by whole minutes, in steps, so the engine ticks as time passes. */
    fun minutes(n: Long) {
        repeat((n * 60).toInt()) { idle(1000) }
    }
}
