/*
 * Wraps androidx.biometric for weak-class biometrics. isAvailable and unavailableReason run the
 * same capability check, and authenticate shows a prompt whose outcome reaches the caller only
 * through its success or error callback.
 */
package com.quadania.app.util

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * FaceID / barmoq izi orqali autentifikatsiya.
 */
object BiometricAuth {

    /**
     * Shared by the capability check, the reason text and the prompt, so all three agree on what
     * counts as available.
     */
    private const val ALLOWED = BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(ALLOWED) ==
                BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Returns null when biometrics can be used. Each known failure code maps to its own message,
     * and any other code gets a generic one.
     */
    fun unavailableReason(context: Context): String? =
        when (BiometricManager.from(context).canAuthenticate(ALLOWED)) {
            BiometricManager.BIOMETRIC_SUCCESS -> null
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                "Biometrik tizim hozir band, birozdan so'ng urinib ko'ring"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                "Qurilma sozlamalarida Face ID yoki barmoq izi hali sozlanmagan"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                "Qurilmangizda Face ID yoki barmoq izi skaneri topilmadi"
            else -> "Biometrik tasdiqlash bu qurilmada mavjud emas"
        }

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val executor = ContextCompat.getMainExecutor(activity)
        // Callbacks run on the main-thread executor. A single rejected attempt is not handled
        // here, so the prompt stays open until success or a terminal error, including the user
        // pressing the negative button.
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError(errString.toString())
            }
        })
        // The builder requires a negative button text whenever device credentials are not among
        // the allowed authenticators.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(ALLOWED)
            .setNegativeButtonText("Bekor qilish")
            .build()
        prompt.authenticate(info)
    }
}
