package com.calritra.electricity.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Implements ViewBinding but declares no view fields or methods.
 */
public final class ActivityMainBinding implements ViewBinding {
}
