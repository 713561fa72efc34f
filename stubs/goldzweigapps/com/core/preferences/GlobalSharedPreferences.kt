// Stand-in for goldzweigapps' GlobalSharedPreferences (a JitPack-only library): one app-wide SharedPreferences; initialize(context) must run at app start.
package goldzweigapps.com.core.preferences

import android.content.Context
import android.content.SharedPreferences

object GlobalSharedPreferences {
    private lateinit var prefs: SharedPreferences

    @get:JvmName("editor")
    lateinit var edit: SharedPreferences.Editor
        private set

    fun initialize(context: Context, name: String = context.packageName + "_preferences") {
        prefs = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
        edit = prefs.edit()
    }

    fun getEdit(): SharedPreferences.Editor = edit

    /** Stores the value at once (Boolean, Int, Long, Float, String or Set<String>; null removes the key). */
    @Suppress("UNCHECKED_CAST")
    fun put(key: String, value: Any?): GlobalSharedPreferences {
        when (value) {
            null -> edit.remove(key)
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Float -> edit.putFloat(key, value)
            is String -> edit.putString(key, value)
            is Set<*> -> edit.putStringSet(key, value as Set<String>)
            else -> throw IllegalArgumentException("Unsupported preference type: ${value::class.java}")
        }
        edit.apply()
        return this
    }

    fun putString(key: String, value: String?) = put(key, value)
    fun apply() = edit.apply()

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
}
