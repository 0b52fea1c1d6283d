/*
 * A public facade that passes each call unchanged to LoggerImpl. The one-argument forms use
 * LoggerImpl's default tag, iL splits long messages, and the api log pair prefix the caller's
 * class and method. LoggerImpl skips frames from this class when it looks for that caller.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl

object Logger {
    fun d(msg: String) = LoggerImpl.d(msg)
    fun d(tag: String, msg: String) = LoggerImpl.d(tag, msg)
    fun i(msg: String) = LoggerImpl.i(msg)
    fun i(tag: String, msg: String) = LoggerImpl.i(tag, msg)
    fun iL(msg: String) = LoggerImpl.iL(msg)
    fun iL(tag: String, msg: String) = LoggerImpl.iL(tag, msg)
    fun w(msg: String) = LoggerImpl.w(msg)
    fun w(tag: String, msg: String) = LoggerImpl.w(tag, msg)
    fun e(msg: String) = LoggerImpl.e(msg)
    fun e(tag: String, msg: String) = LoggerImpl.e(tag, msg)
    fun apiCalledLog(tag: String, msg: String) = LoggerImpl.apiCalledLog(tag, msg)
    fun apiReturnLog(tag: String, msg: String) = LoggerImpl.apiReturnLog(tag, msg)
}
