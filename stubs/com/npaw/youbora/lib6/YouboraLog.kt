// Stand-in for the analytics plugin library's log (its maker's library, served by no registry).
package com.npaw.youbora.lib6

import android.util.Log

object YouboraLog {
    private const val TAG = "Youbora"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
