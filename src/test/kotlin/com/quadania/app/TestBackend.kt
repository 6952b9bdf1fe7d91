package com.quadania.app

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.repository.DachaRepository
import com.quadania.stubs.StubBackend
import java.net.HttpURLConnection
import java.net.URL

/**
 * A fresh backend stand-in per test, with the app pointed at it and the app's static state
 * (LocalStore singleton, token, catalogue cache) cleared.
 */
class TestBackend {
    val stub = StubBackend()

    init {
        stub.start()
        System.setProperty("quadania.api.url", stub.baseUrl)
        LocalStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocalStore.authToken = null
        DachaRepository().invalidateDachalarCache()
    }

    /** MainActivity as this test opened it; [stop] closes it, or the next test's Compose never gets idle. */
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    /** Starts MainActivity as Android does: the manifest's content providers first. */
    fun launch(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)): ActivityScenario<MainActivity> {
        startProviders()
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    fun stop() {
        scenario?.close()
        stub.stop()
    }

    /** A request to the stand-in, as its admin or a second user would send it. */
    fun call(method: String, path: String, json: String? = null): JsonElement {
        val c = URL(stub.baseUrl + path.trimStart('/')).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (json != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return if (text.isBlank()) JsonObject() else JsonParser.parseString(text)
    }

    fun state(): JsonObject = call("GET", "admin/state").asJsonObject

    /** Signs the app in as a seeded user (see stubs/Seed.kt). */
    fun login(userId: Long, phone: String, role: String, token: String = "seed-$role-$userId"): LocalStore =
        LocalStore.get(ApplicationProvider.getApplicationContext<Context>()).also {
            it.saveAccount(phone, null, userId, token, role)
        }

    companion object {
        /** What Android does at process start before any activity: creates the manifest's content providers. */
        fun startProviders() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers
                ?.sortedByDescending { it.initOrder }
                ?.forEach { p ->
                    @Suppress("UNCHECKED_CAST")
                    runCatching { org.robolectric.Robolectric.setupContentProvider(Class.forName(p.name) as Class<android.content.ContentProvider>, p.authority) }
                }
        }


        const val OWNER = 101L
        const val OWNER_PHONE = "+998901234567"
        const val GUEST = 201L
        const val GUEST_PHONE = "+998971112233"
    }
}
