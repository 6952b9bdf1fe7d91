package com.quadania.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private const val PREFS_NAME = "quadania_local"

/**
 * Qurilma ichidagi shifrlangan prefs.
 *
 * security-crypto xato bersa, oddiy (shifrlanmagan) prefs ga qaytamiz.
 */
fun createPrefs(context: Context): SharedPreferences {
    // Any failure while building the master key or the encrypted prefs lands in getOrElse, so this
    // call always returns usable prefs.
    return runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }.getOrElse { error ->
        Log.w("LocalStore", "EncryptedSharedPreferences unavailable, falling back to plain prefs", error)
        // Same PREFS_NAME as the encrypted branch, but values here are stored unencrypted;
        // MODE_PRIVATE limits the file to this app.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
