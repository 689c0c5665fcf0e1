/*
 * Keeps one application-wide CastManager and initializes ToastUtils in onCreate; getInstance works
 * only after onCreate ran, since the lateinit instance throws before it is set.
 */
package com.zenreria.zdzq

import android.app.Application
import session.CastManager
import utils.ToastUtils

class App : Application() {

    lateinit var castManager: CastManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        castManager = CastManager(this)
        ToastUtils.init(this)
    }

    companion object {
        private lateinit var instance: App

        fun getInstance() = instance
    }
}
