// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.base

import android.content.Context

interface IModule {
    fun onCreate(context: Context) {}

    fun handleData(context: Context, key: String?, data: Map<String, Any>) {}

    fun onAppEnterForeground(context: Context) {}

    fun onAppLeaveForeground(context: Context) {}
}
