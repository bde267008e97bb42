// Stand-in for the analytics library's logger (not the real library): see README.
package com.npaw.shared.extensions

/** The root that the library's loggers hang from as extensions. */
object Log {
    /** Writes each line to android.util.Log under its tag. */
    class Logger(private val tag: String) {
        fun debug(message: String) { android.util.Log.d(tag, message) }
        fun error(message: String) { android.util.Log.e(tag, message) }
    }
}
