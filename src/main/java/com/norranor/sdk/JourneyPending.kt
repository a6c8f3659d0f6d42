/*
 * Keeps one boolean in private SharedPreferences; reads default to false, and writes go through
 * apply, which does not block.
 */
package com.norranor.sdk

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists whether a journey is in flight, as a flag in the SDK's private
 * SharedPreferences so it survives process death.
 */
internal object JourneyPending {

    private const val PREFS = "com.norranor.sdk"
    private const val KEY = "journey.pending"

    fun isPending(context: Context): Boolean =
        prefs(context).getBoolean(KEY, false)

    fun set(context: Context, pending: Boolean) {
        prefs(context).edit().putBoolean(KEY, pending).apply()
    }

    /**
     * Uses the application context, so the preferences are not tied to the calling activity.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
