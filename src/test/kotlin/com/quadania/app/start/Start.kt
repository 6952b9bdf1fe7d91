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
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val activity: Activity get() { lateinit var a: Activity; rule.activityRule.scenario.onActivity { a = it }; return a }
    private var shownNotifications = 0

    @Test fun run() {
        settle(); printScreen("start")
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val out = runCatching { step(line) }.exceptionOrNull()
            if (out != null) println("! ${out.message?.lines()?.first()}")
            settle()
            printScreen(line)
        }
    }

    private fun settle() {
        repeat(3) { ShadowLooper.idleMainLooper(); rule.waitForIdle(); Thread.sleep(120) }
    }

    private fun step(line: String) {
        val cmd = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (cmd) {
            "tap" -> node(hasText(rest) or hasContentDescription(rest)).let {
                runCatching { it.performScrollTo() }; it.performClick()
            }
            "type" -> {
                val (label, text) = if (rest.startsWith("\"")) rest.drop(1).substringBefore('"') to rest.drop(1).substringAfter('"').trim()
                    else rest.substringBefore(' ') to rest.substringAfter(' ', "")
                rule.onAllNodes(hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label))).onFirst().performTextReplacement(text)
            }
            "back" -> rule.activityRule.scenario.onActivity { (it as MainActivity).onBackPressedDispatcher.onBackPressed() }
            "wait" -> { val end = System.currentTimeMillis() + rest.toLong(); while (System.currentTimeMillis() < end) settle() }
            "shot" -> shot(rest.ifBlank { "screen" })
            "link" -> rule.activityRule.scenario.onActivity {
                ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent",
                    ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(rest))))
            }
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

    private fun node(m: SemanticsMatcher) =
        rule.onAllNodes(m, useUnmergedTree = true).onFirst()

    private fun network(up: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val s = shadowOf(cm)
        val network = cm.activeNetwork ?: s.networkCallbacks.let { null }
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

    private fun shot(name: String) {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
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
        posted.drop(shownNotifications).forEach {
            println("  notification: ${it.extras.getString(Notification.EXTRA_TITLE)} — ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        shownNotifications = posted.size
    }
}
