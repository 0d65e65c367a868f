// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.edition.model.database.entity

import android.content.Context

class Edition(var indoorLocation: Boolean = false)

fun Edition.isIndoorLocationEnabled(context: Context): Boolean = indoorLocation
