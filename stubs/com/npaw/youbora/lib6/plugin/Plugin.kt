// Stand-in for the analytics plugin library's plugin and options (its maker's library, served by no
// registry). In place of sending each event to the analytics service, it logs it and keeps it.
package com.npaw.youbora.lib6.plugin

import android.os.Bundle
import com.npaw.youbora.lib6.YouboraLog

class Options {
    var contentCustomDimensions: Bundle? = null
    var contentMetrics: Bundle? = null
    var contentPlaybackType: String? = null
}

class Plugin(val options: Options = Options()) {

    /** An event with its parameters and the options as they stood when it came. */
    data class Event(
        val name: String,
        val params: Map<String, String>,
        val dimensions: Bundle?,
        val metrics: Bundle?,
        val playbackType: String?
    )

    val events = mutableListOf<Event>()

    internal fun receive(name: String, params: Map<String, String> = emptyMap()) {
        val event = Event(
            name,
            params,
            options.contentCustomDimensions?.let(::Bundle),
            options.contentMetrics?.let(::Bundle),
            options.contentPlaybackType
        )
        events += event
        YouboraLog.debug("Plugin got $event")
    }
}
