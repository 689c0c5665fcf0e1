/*
 * Base activity that creates its view binding by reflection from the subclass's type argument,
 * sets the binding's root as content and then calls initData, so subclasses can already use
 * binding there.
 */
package com.zenreria.zdzq.ad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

abstract class AdActivity<VB : ViewBinding> : Activity() {

    lateinit var binding: VB

    val context: Context
        get() = this

    private var loading: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the direct subclass to declare AdActivity<SomeBinding>; a class one level further
        // down, whose superclass carries no type argument, fails this cast.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        @Suppress("UNCHECKED_CAST")
        binding = type.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as VB
        setContentView(binding.root)
        initData()
    }

    abstract fun initData()

    fun showLoading(message: String) {
        // Each call replaces loading, so hideLoading dismisses only the latest dialog.
        loading = ProgressDialog.show(this, null, message)
    }

    fun hideLoading() {
        loading?.dismiss()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        doOnBackPressed()
    }

    /**
     * Subclasses override this to intercept back; calling it keeps the default handling.
     */
    open fun doOnBackPressed() {
        super.onBackPressed()
    }
}
