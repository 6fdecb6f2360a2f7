/*
 * Provides an AndroidViewModel that also implements the data-binding Observable interface by
 * keeping added property-change callbacks in a registry.
 */
package com.calritra.electricity.util

import android.app.Application
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel

/**
 * ViewModel with Observable powers baked in.
 */
open class ObservableViewModel(
    app: Application
) : AndroidViewModel(app), Observable {

    /**
     * Built lazily, so the registry is created on the first add or remove call rather than with
     * the ViewModel.
     */
    private val callbacks: PropertyChangeRegistry by lazy {
        PropertyChangeRegistry()
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        this.callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        this.callbacks.remove(callback)
    }

}
