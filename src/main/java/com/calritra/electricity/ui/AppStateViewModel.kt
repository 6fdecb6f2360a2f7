/*
 * Holds the current AppState in LiveData that survives configuration changes.
 */
package com.calritra.electricity.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AppStateViewModel : ViewModel() {
    val state = MutableLiveData<AppState>()
}
