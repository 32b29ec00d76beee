// Stand-in for the analytics plugin library's PlayerAdapter (its maker's library, served by no registry).
package com.npaw.youbora.lib6.adapter

import com.npaw.youbora.lib6.plugin.Plugin

/** Base of the player adapters: hands each fired event to the [plugin] it reports to. */
open class PlayerAdapter<T>(player: T) {
    var plugin: Plugin? = null

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    open fun getFramesPerSecond(): Double? = null

    fun fireStart() {
        plugin?.receive("start")
    }

    fun fireJoin() {
        plugin?.receive("join")
    }

    fun fireStop() {
        plugin?.receive("stop")
    }

    fun fireError(code: String, message: String) {
        plugin?.receive("error", mapOf("errorCode" to code, "msg" to message))
    }

    fun fireError(code: String, message: String, metadata: String) {
        plugin?.receive("error", mapOf("errorCode" to code, "msg" to message, "errorMetadata" to metadata))
    }
}
