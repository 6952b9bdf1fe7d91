package com.quadania.app.start

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.quadania.app.MainActivity
import com.quadania.app.TestBackend
import com.quadania.app.fcm.QuadaNiaMessagingService
import com.quadania.stubs.StubBackend
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The start command: the backend stand-in on 127.0.0.1, then MainActivity in Robolectric with the
 * API setting pointed at it. Steps come one a line from a file (first argument) or standard input;
 * after each, the texts on the screen are printed. `tools/start.sh` runs this.
 */
fun main(args: Array<String>) {
    val port = System.getProperty("quadania.port")?.toIntOrNull() ?: 0
    val stub = StubBackend()
    stub.start(port)
    System.setProperty("quadania.api.url", stub.baseUrl)
    println("backend stand-in: ${stub.baseUrl}")
    // The session runs in Robolectric's own class loader: the steps' source is handed over as a setting.
    args.firstOrNull()?.let { System.setProperty("quadania.steps", it) }
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { println("FAILED: ${it.trace}") }
    stub.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    /** Steps from the file named by the setting, else read one by one from standard input. */
    private val steps: Sequence<String> =
        System.getProperty("quadania.steps")?.let { File(it).readLines().asSequence() } ?: generateSequence { readLine() }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    init {
        TestBackend.startProviders()
        // The person using the app allows what it asks for.
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        )
    }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * MainActivity is driven as Android drives it (not through ActivityScenario, which loses track of
     * an activity whose intent a deep link replaced, and then never closes).
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    private val shownNotifications = mutableSetOf<Notification>()

    @Test fun run() {
        controller.setup()
        try {
            settle(); printScreen("start")
            for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val out = runCatching { step(line) }.exceptionOrNull()
                if (out != null) println("! ${out.message?.lines()?.first()}")
                settle()
                printScreen(line)
            }
        } finally {
            controller.pause().stop().destroy()
        }
    }

    // The compose clock moves a frame each pass: an effect that an answer resumed after a step's clock move
    // (a delay, a reload) goes on, as on a device.
    private fun settle() {
        repeat(3) { ShadowLooper.idleMainLooper(); rule.waitForIdle(); Thread.sleep(120); rule.mainClock.advanceTimeByFrame() }
    }

    private fun step(line: String) {
        val cmd = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (cmd) {
            "tap" -> (hasText(rest) or hasContentDescription(rest)).let { m ->
                reveal(m)
                // The clickable element showing the text; the last one is on top (a dialog over the screen).
                // A text that is not clickable itself stands for the switch or checkbox beside it in its row.
                val clickable = rule.onAllNodes(m and hasClickAction()).fetchSemanticsNodes()
                val target = clickable.lastOrNull() ?: node(m).fetchSemanticsNode().let { t ->
                    t.parent?.children?.firstOrNull {
                        SemanticsProperties.ToggleableState in it.config && it.box().top < t.box().bottom && it.box().bottom > t.box().top
                    } ?: t
                }
                scrollIntoView(target)
                same(target).performClick()
            }
            "type" -> {
                val (label, text) = if (rest.startsWith("\"")) rest.drop(1).substringBefore('"') to rest.drop(1).substringAfter('"').trim()
                    else rest.substringBefore(' ') to rest.substringAfter(' ', "")
                // A field's label is merged into the field's own node.
                val m = hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label))
                reveal(m, merged = true)
                rule.onAllNodes(m).onFirst().performTextReplacement(text)
            }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            // The looper clock is moved on too, so the app's timers (delays, polls) fall due.
            "wait" -> { ShadowLooper.idleMainLooper(rest.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS); rule.mainClock.advanceTimeBy(rest.toLong()); val end = System.currentTimeMillis() + rest.toLong(); while (System.currentTimeMillis() < end) settle() }
            "shot" -> shot(rest.ifBlank { "screen" })
            // As Android hands a link to the running singleTop activity: paused, the new intent, resumed.
            "link" -> controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClass(app, MainActivity::class.java)).resume()
            "push" -> {
                val data = mutableMapOf("type" to rest.substringBefore(' '))
                rest.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { json ->
                    JsonParser.parseString(json).asJsonObject.entrySet().forEach { (k, v) -> data[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
                }
                Robolectric.setupService(QuadaNiaMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
            }
            "offline", "online" -> network(cmd == "online")
            "run" -> runBlocking {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName("com.quadania.app.pricewatch.$rest") as Class<out ListenableWorker>
                println("  worker: " + TestListenableWorkerBuilder.from(app, cls).build().startWork().get())
            }
            "alarm" -> {
                val am = shadowOf(app.getSystemService(AlarmManager::class.java))
                am.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach {
                    am.scheduledAlarms.remove(it); it.operation?.send()
                }
            }
            "pick" -> {
                val src = File(rest)
                val copy = File(app.cacheDir, "picked-${System.nanoTime()}-${src.name}").also { src.copyTo(it) }
                val sa = shadowOf(activity)
                val req = sa.nextStartedActivityForResult ?: error("no picker is open")
                sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
            }
            "location" -> {
                val (lat, lng) = rest.split(' ').map { it.toDouble() }
                val lm = shadowOf(app.getSystemService(LocationManager::class.java))
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
                    lm.setProviderEnabled(p, true)
                    lm.simulateLocation(Location(p).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f })
                }
            }
            "server" -> {
                val parts = rest.split(' ', limit = 3)
                println("  " + server(parts[0], parts[1], parts.getOrNull(2)))
            }
            else -> error("unknown step: $cmd")
        }
    }

    /** Scrolls a list until a row it has not laid out yet comes into view. */
    private fun reveal(m: SemanticsMatcher, merged: Boolean = false) {
        if (rule.onAllNodes(m, useUnmergedTree = !merged).fetchSemanticsNodes().isNotEmpty()) return
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(m) } }
    }

    private fun node(m: SemanticsMatcher) =
        rule.onAllNodes(m, useUnmergedTree = true).onFirst()

    /** The same node again (ids repeat across windows; the layout node does not). */
    private fun same(n: SemanticsNode) = rule.onNode(SemanticsMatcher("node ${n.id}") { it.layoutInfo === n.layoutInfo }, useUnmergedTree = true)

    /** Where the node lies, also where it does not show. */
    private fun SemanticsNode.box() = Rect(positionInRoot, size.toSize())

    /**
     * Scrolls each scrollable container that holds the node (a sheet, a list, a row), outermost first,
     * until the node is in the visible part of each.
     */
    private fun scrollIntoView(node: SemanticsNode) {
        fun shift(lo: Float, hi: Float, from: Float, to: Float) = when { lo < from -> lo - from; hi > to -> minOf(hi - to, lo - from); else -> 0f }
        val scrollers = generateSequence(node.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.toList()
        for (s in scrollers.asReversed()) {
            val box = same(s).fetchSemanticsNode().boundsInRoot // the part of it that shows
            val n = same(node).fetchSemanticsNode().box()
            val dx = shift(n.left, n.right, box.left, box.right)
            val dy = shift(n.top, n.bottom, box.top, box.bottom)
            if (dx != 0f || dy != 0f) same(s).performSemanticsAction(SemanticsActions.ScrollBy) { it(dx, dy) }
            rule.waitForIdle()
        }
    }

    private fun network(up: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val s = shadowOf(cm)
        val network = cm.activeNetwork
        s.setActiveNetworkInfo(if (up) ReflectionHelpers.callStaticMethod<NetworkInfo>(
            org.robolectric.shadows.ShadowNetworkInfo::class.java, "newInstance",
            ReflectionHelpers.ClassParameter.from(NetworkInfo.DetailedState::class.java, NetworkInfo.DetailedState.CONNECTED),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, ConnectivityManager.TYPE_WIFI),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true),
            ReflectionHelpers.ClassParameter.from(NetworkInfo.State::class.java, NetworkInfo.State.CONNECTED)) else null)
        val n = cm.activeNetwork ?: network ?: org.robolectric.shadows.ShadowNetwork.newInstance(1)
        s.networkCallbacks.toList().forEach { if (up) it.onAvailable(n) else it.onLost(n) }
    }

    private fun server(method: String, path: String, json: String?): String {
        val c = URL(System.getProperty("quadania.api.url") + path.trimStart('/')).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (json != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(json.toByteArray()) } }
        return "${c.responseCode} " + ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty())
    }

    /**
     * Every shown window (the activity's, dialogs', sheets', popups') drawn at its place, oldest first.
     * Robolectric draws nothing between steps, so the first draw starts Coil's crossfade at alpha 0:
     * the clock is moved past the fade and the windows are drawn again.
     */
    private fun shot(name: String) {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        val windows = ReflectionHelpers.getField<List<android.view.View>>(global, "mViews").toList()
        val params = ReflectionHelpers.getField<List<WindowManager.LayoutParams>>(global, "mParams").toList()
        repeat(2) { pass ->
            if (pass == 1) { ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS); rule.mainClock.advanceTimeBy(500); settle() }
            bmp.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bmp)
            windows.forEachIndexed { i, w ->
                if (!w.isShown) return@forEachIndexed
                val dim = params.getOrNull(i)?.takeIf { it.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0 }
                if (dim != null) canvas.drawColor(Color.argb((dim.dimAmount * 255).toInt(), 0, 0, 0))
                val at = IntArray(2).also(w::getLocationOnScreen)
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
            }
        }
        val f = File(if (name.endsWith(".png")) name else "target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${f.absolutePath}")
    }

    private fun printScreen(after: String) {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        runCatching { rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk) }
        println("  screen: " + texts.filter { it.isNotBlank() }.joinToString(" | "))
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it"); ShadowToast.reset() }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        posted.filter { shownNotifications.add(it) }.forEach {
            println("  notification: ${it.extras.getString(Notification.EXTRA_TITLE)} — ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}
