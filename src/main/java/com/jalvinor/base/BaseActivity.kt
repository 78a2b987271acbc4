package com.jalvinor.base

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toolbar

/** The screens' base: sets the content view, then lets the screen set up its presenter, views and data. */
abstract class BaseActivity : Activity() {
    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initContentView())
        initPresenter()
        initViews()
        initData()
    }

    abstract fun initPresenter(): Any?

    abstract fun initContentView(): Int

    abstract fun initViews()

    abstract fun initData()

    fun initToolBar(toolbar: Toolbar) {
        setActionBar(toolbar)
    }

    fun showLoading(message: String) {
        loadingDialog = ProgressDialog.show(this, null, message)
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }
}
