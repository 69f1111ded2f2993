/*
 * One installed app, with isUsing mutable so the list can be changed in place.
 */
package com.lorvidor.models

import android.graphics.drawable.Drawable

data class AppModel(val name: String, val packageName: String, val icon: Drawable, var isUsing: Boolean)
