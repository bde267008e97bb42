// Stand-in for the analytics library's logger (not the real library): see README.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log

val Log.analytics: Log.Logger get() = Log.Logger("NpawAnalytics")
