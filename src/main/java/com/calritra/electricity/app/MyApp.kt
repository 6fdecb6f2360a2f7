/*
 * Sets up process-wide services in order: Crashlytics collection, Koin with the app and network
 * modules, a remote config refresh, a global RxJava error handler, and a Timber tree that forwards
 * logs to Crashlytics. Koin must start first because the config service is taken from its
 * container.
 */
package com.calritra.electricity.app

import android.app.Application
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.calritra.electricity.app.module.appModule
import com.calritra.electricity.app.module.networkModule
import com.calritra.electricity.services.FirebaseRemoteConfigService

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import timber.log.Timber

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        startKoin {
            androidContext(this@MyApp)
            modules(listOf(appModule, networkModule))
        }
        // Resolved from Koin, so this call fails if it is moved above startKoin.
        get<FirebaseRemoteConfigService>().updateConfig()

        // Errors routed here are logged, not rethrown, so errors arriving after disposal do not
        // crash the process.
        RxJavaPlugins.setErrorHandler { throwable: Throwable ->
            if (throwable is UndeliverableException) {
                // UndeliverableException wraps an error that had no subscriber left to receive it,
                // so its cause is the part logged.
                Timber.e(throwable.cause)
            } else {
                Timber.e(throwable)
            }
        }

        Timber.plant(CrashReportingTree())
    }

    class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Verbose and debug messages are dropped, and info, warn, error and assert are sent to
            // Crashlytics.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            FirebaseCrashlytics.getInstance().log(message)
            t?.message?.let { FirebaseCrashlytics.getInstance().log(it) }
        }
    }

}
