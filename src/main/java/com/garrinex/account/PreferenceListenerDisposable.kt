/*
 * Serves as a Compose effect's disposal result, unregistering the given listener from its
 * SharedPreferences when the effect is disposed.
 */
package com.garrinex.account

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
