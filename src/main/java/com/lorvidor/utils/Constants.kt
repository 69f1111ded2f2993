/*
 * Process-wide mutable flags shared between screens, lost when the process dies.
 */
package com.lorvidor.utils

object Constants {
    /** True while the locations screen is open, so it is not opened twice. */
    var OPEN = false
}
