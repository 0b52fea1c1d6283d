/*
 * Keeps string settings in one properties file in the resource context's files directory. The file
 * is loaded lazily and rewritten in full on every change, and all access goes through current() on
 * the shared INSTANCE.
 */
package com.galvivo.base

import com.gcp.hivecore.HiveContext
import java.io.File
import java.util.Properties

/** String key-value store kept in a file of the app's private storage. */
class Property internal constructor() {
    private val props = Properties()
    private var file: File? = null

    @Synchronized
    private fun current(): Properties {
        val f = File(HiveContext.getResourceContext().filesDir, FILE_NAME)
        // A different resolved path means a different files directory, so the cache is cleared and
        // reloaded and old values don't carry over. An unreadable file leaves it empty.
        if (f != file) {
            file = f
            props.clear()
            if (f.exists()) runCatching { f.inputStream().use { props.load(it) } }
        }
        return props
    }

    @Synchronized fun getValue(key: String): String? = current().getProperty(key)
    @Synchronized fun getValue(key: String, default: String): String = current().getProperty(key, default)

    @Synchronized
    fun setValue(key: String, value: String?) {
        if (value == null) current().remove(key) else current().setProperty(key, value)
        // A failed write is swallowed, leaving memory and disk apart until the next successful
        // write.
        writeProperties()
    }

    @Synchronized fun removeValue(key: String) = setValue(key, null)

    @Synchronized
    fun writeProperties() {
        val p = current()
        runCatching { file!!.apply { parentFile?.mkdirs() }.outputStream().use { p.store(it, null) } }
    }

    companion object {
        private const val FILE_NAME = "galvivo.properties"
        val INSTANCE: Property = Property()
    }
}
