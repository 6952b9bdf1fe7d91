package com.quadania.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.quadania.app.data.local.LocalStore
import com.quadania.app.pricewatch.PriceWatchWorker
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {   // AppLockGate uchun FragmentActivity kerak (ComponentActivity'dan meros oladi - setContent ishlashda davom etadi)
    /**
     * registerForActivityResult must run before the activity is started, so the launcher is
     * created as a field.
     */
    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* natija ishlatilmaydi */ }

    /**
     * setIntent makes later getIntent calls return this intent, not the launch intent.
     */
    override fun onNewIntent(intent: android.content.Intent) { super.onNewIntent(intent); setIntent(intent); DeepLink.handle(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()                   // status/nav bar shaffof, kontent butun ekranga
        LocalStore.get(this)
        // narx-kuzatuv fon ishini rejalashtirish
        PriceWatchWorker.schedule(this)
        // Android 13+: bildirishnoma ruxsatini so'rash
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // FCM: account bor bo'lsa token oling va backendga bog'lang
        val store = LocalStore.get(this)
        if (store.hasAccount()) {
            // The token arrives asynchronously after onCreate returns. The account user id is
            // therefore read inside the listener.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                store.fcmToken = token
                val uid = store.accountUserId
                // Registration runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed first. The token is still saved locally.
                if (uid != null) lifecycleScope.launch {
                    com.quadania.app.data.repository.DachaRepository().registerFcmToken(uid, token)
                }
            }
        }
        // Deep-link flows are filled before setContent, so the first composition can already
        // collect them.
        DeepLink.handle(intent)  // cold-start: ilova havola bilan ochilgan bo'lsa
        setContent {
            // tungi rejim: sozlama bo'lmasa tizim rejimi
            val nightMode by LocalStore.darkModeOverride.collectAsState()
            com.quadania.app.ui.theme.QuadaNiaTheme(darkTheme = nightMode ?: androidx.compose.foundation.isSystemInDarkTheme()) {
                Surface(Modifier.fillMaxSize()) {
                    // biometrik qulf -> onboarding -> OfflineBanner ostida navigatsiya
                    com.quadania.app.ui.components.AppLockGate(this@MainActivity) {
                        com.quadania.app.ui.components.OnboardingGate {
                            com.quadania.app.ui.components.OfflineBanner {
                                com.quadania.app.ui.navigation.QuadaNiaNavGraph()
                            }
                        }
                    }
                    // The crash report sender sits outside the lock and onboarding gates, so those
                    // gates do not wrap it.
                    com.quadania.app.ui.components.CrashReportSender()  // oxirgi ilova xatosi haqida hisobot
                }
            }
        }
    }
}
