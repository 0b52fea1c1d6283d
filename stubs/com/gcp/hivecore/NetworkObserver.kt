// Stands in for the maker's core library network observer: observers hear each network response.
package com.gcp.hivecore

import java.util.concurrent.CopyOnWriteArraySet

object NetworkObserver {
    fun interface Observer {
        fun onResponse(url: String, result: Result, response: String?)
    }

    private val observers = CopyOnWriteArraySet<Observer>()

    fun attach(observer: Observer) { observers.add(observer) }
    fun detach(observer: Observer) { observers.remove(observer) }
    fun notify(url: String, result: Result, response: String?) = observers.forEach { it.onResponse(url, result, response) }
}
