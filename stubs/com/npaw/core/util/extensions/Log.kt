// Stand-in for the analytics library's logger (not the real library): see README.
package com.npaw.core.util.extensions

import com.npaw.shared.extensions.Log

val Log.plugin: Log.Logger get() = Log.Logger("NpawPlugin")
