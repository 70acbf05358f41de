/*
 * Logs every lifecycle callback overridden here under the "Lifecycle" tag and keeps the screen on
 * for any layout set by resource ID, so subclasses get both just by extending it. Each override
 * calls super first, so the log line follows the framework's own handling.
 */
package ru.zenmerel.dacarpro.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.WindowManager

/**
 * Silences the lint check that expects every Activity subclass to be registered in the manifest.
 */
@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logMethod("onCreate()")
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        logMethod("onPostCreate()")
    }

    override fun onStart() {
        super.onStart()
        logMethod("onStart()")
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(layoutResID)
        // The flag is added only in the layout-ID overload, so a subclass that calls
        // setContentView(View) does not get keep-screen-on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        logMethod("onRestoreInstanceState()")
    }

    override fun onResume() {
        super.onResume()
        logMethod("onResume()")
    }

    override fun onPause() {
        super.onPause()
        logMethod("onPause()")
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        logMethod("onSaveInstanceState()")
    }

    override fun onStop() {
        super.onStop()
        logMethod("onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        logMethod("onDestroy()")
    }

    private fun logMethod(name: String) {
        // javaClass is the runtime class, so a line reads e.g.
        // "ru.zenmerel.dacarpro.activities.CarServiceActivity - onResume()" rather than naming
        // BaseActivity.
        val className = javaClass.name
        Log.d("Lifecycle", "$className - $name")
    }
}
