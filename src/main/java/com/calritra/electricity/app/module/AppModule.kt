/*
 * Declares the Koin dependency graph, where each entry tells Koin how to build one type. Every
 * get() argument is resolved by type from this graph when the instance is created, so declaration
 * order inside the block does not matter.
 */
package com.calritra.electricity.app.module

import android.content.Context
import com.calritra.electricity.repository.AuthenticationRepository
import com.calritra.electricity.repository.CustomerRepository
import com.calritra.electricity.repository.NotificationRepository
import com.calritra.electricity.services.FirebaseRemoteConfigService
import com.calritra.electricity.ui.MainActivityViewModel
import com.calritra.electricity.ui.scan.FragmentScanViewModel
import com.calritra.electricity.ui.web.WebViewModel
import com.calritra.electricity.usecase.AuthenticationUseCase
import com.calritra.electricity.usecase.PushNotificationUseCase
import com.calritra.electricity.usecase.ScanUseCase
import com.calritra.electricity.usecase.WhitelistedUrlUseCase
import com.calritra.electricity.util.CrashTracker
import com.calritra.electricity.util.SharedPreferencesManager
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    // One private preferences file named "session" is shared, and this instance is what get()
    // supplies to SharedPreferencesManager below.
    single { androidContext().getSharedPreferences("session", Context.MODE_PRIVATE) }
    single { SharedPreferencesManager(get()) }
    // factory builds a fresh instance on every request, while single keeps one instance for the
    // whole container.
    factory { AuthenticationUseCase() }
    factory { ScanUseCase(get(), get()) }
    single { PushNotificationUseCase(get(), get(), get(), get()) }
    factory { WhitelistedUrlUseCase(get()) }
    single { AuthenticationRepository(get()) }
    single { CustomerRepository(get()) }
    single { NotificationRepository(get()) }
    factory { CrashTracker() }
    single { FirebaseRemoteConfigService(get()) }
    // viewModel entries follow the Android ViewModel lifecycle, so an instance survives
    // configuration changes of its owner.
    viewModel { MainActivityViewModel(get()) }
    viewModel { WebViewModel(get(), get(), get(), get(), get()) }
    viewModel { FragmentScanViewModel(get(), get()) }
}
