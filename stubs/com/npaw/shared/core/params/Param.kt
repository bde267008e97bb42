// Stand-in for the analytics library's parameter annotation (not the real library): see README.
package com.npaw.shared.core.params

/** Marks a getter as the source of the parameter [key]. */
annotation class Param(val key: String, val priority: Int)
