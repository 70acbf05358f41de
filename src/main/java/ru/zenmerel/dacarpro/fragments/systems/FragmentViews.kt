package ru.zenmerel.dacarpro.fragments.systems

import android.support.v4.app.Fragment
import android.view.View

// Support Library 28 has no Fragment.requireView(); the pages here call it after onCreateView.
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
