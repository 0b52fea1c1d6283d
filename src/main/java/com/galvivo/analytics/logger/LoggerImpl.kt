/*
 * Writes to android.util.Log under the given tag, or under the default tag. iL cuts a message into
 * pieces of at most 4000 characters and logs each one separately, so a 9000-character message
 * becomes lines of 4000, 4000 and 1000; an empty message still logs one empty line. The api log
 * lines name the calling frame.
 */
package com.galvivo.analytics.logger

import android.util.Log

object LoggerImpl {
    private const val TAG = "Galvivo"
    private const val CHUNK = 4000

    fun d(msg: String) = d(TAG, msg)
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(msg: String) = i(TAG, msg)
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun iL(msg: String) = iL(TAG, msg)
    fun iL(tag: String, msg: String) = msg.chunked(CHUNK).ifEmpty { listOf("") }.forEach { Log.i(tag, it) }
    fun w(msg: String) = w(TAG, msg)
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun e(msg: String) = e(TAG, msg)
    fun e(tag: String, msg: String) { Log.e(tag, msg) }

    fun apiCalledLog(tag: String, msg: String) = i(tag, "[API called] ${caller()} $msg")
    fun apiReturnLog(tag: String, msg: String) = i(tag, "[API return] ${caller()} $msg")

    /**
     * Takes the first stack frame outside both logger classes and outside java. and dalvik.
     * packages, so a call from AuthV4Impl.signIn gives "AuthV4Impl.signIn()"; if no frame matches,
     * the prefix is empty.
     */
    private fun caller(): String = Thread.currentThread().stackTrace
        .firstOrNull { it.className != LoggerImpl::class.java.name && it.className != "com.galvivo.Logger" && !it.className.startsWith("java.") && !it.className.startsWith("dalvik.") }
        ?.let { "${it.className.substringAfterLast('.')}.${it.methodName}()" } ?: ""
}
