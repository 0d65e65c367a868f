// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package co.novemberfive.android.serviceprovider.core.logging

import android.util.Log

class LoggingService {
    /**
     * The last 100 messages logged, oldest first. A test may read or clear it.
     */
    val messages: MutableList<Any?> = mutableListOf()

    fun log(source: Any, message: Any?) {
        val tag = source.javaClass.name
        if (message is Throwable) {
            Log.e(tag, message.toString(), message)
        } else {
            Log.i(tag, message.toString())
        }
        synchronized(messages) {
            messages.add(message)
            if (messages.size > 100) messages.removeAt(0)
        }
    }
}
