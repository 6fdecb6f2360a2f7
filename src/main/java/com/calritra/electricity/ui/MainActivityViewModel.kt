/*
 * Ties the main activity's view model to the Application through ObservableViewModel and adds no
 * members.
 */
package com.calritra.electricity.ui

import android.app.Application

import com.calritra.electricity.util.ObservableViewModel

class MainActivityViewModel(
    application: Application
) : ObservableViewModel(application)
