/*
 * Backs the web screen by building its list of allowed URLs from the built-in defaults plus a list
 * stored in shared preferences as JSON. The two lists are merged once, during construction. The
 * merge runs through a Single whose subscription is kept in a CompositeDisposable, and that
 * container is cleared when the ViewModel is cleared.
 */
package com.calritra.electricity.ui.web

import android.app.Application
import com.google.gson.Gson
import com.calritra.electricity.repository.AuthenticationRepository
import com.calritra.electricity.usecase.AuthenticationUseCase
import com.calritra.electricity.usecase.PushNotificationUseCase
import com.calritra.electricity.usecase.WhitelistedUrlUseCase
import com.calritra.electricity.util.ObservableViewModel
import com.calritra.electricity.util.defaultWhitelistedUrls
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Contains the logic and other data that backs the WebView.
 */
class WebViewModel(
    app: Application,
    authenticationRepository: AuthenticationRepository,
    authenticationUseCase: AuthenticationUseCase,
    whitelistedUrlUseCase: WhitelistedUrlUseCase,
    pushNotificationUseCase: PushNotificationUseCase
) : ObservableViewModel(app) {
    private val disposables = CompositeDisposable()

    /**
     * Starts as the default list and is replaced by the merged list in init, so callers see the
     * merged value once construction returns.
     */
    var whitelistedUrls = defaultWhitelistedUrls

    init {
        pushNotificationUseCase.pushRedirectionUrl
            .observeOn(AndroidSchedulers.mainThread())

        // Stored whitelisted URLs are kept as a JSON array of strings
        val storedWhitelistedUrls: List<String> = whitelistedUrlUseCase
            .sharedPreferencesManager
            .sharedPreferences
            .getString(WhitelistedUrlUseCase.WHITELISTED_URL_KEY, null)
            .orEmpty()
            .let { json ->
                if (json.isEmpty()) {
                    // A missing key reads as null, which orEmpty turns into an empty string, so in
                    // that case only the defaults remain.
                    emptyList()
                } else {
                    Gson().fromJson(json, Array<String>::class.java).toList()
                }
            }

        // Single.just is used with no scheduler, so doOnSuccess runs synchronously inside
        // subscribe and the field is updated before init returns.
        disposables.add(
            Single.just(storedWhitelistedUrls)
                .doOnSuccess {
                    val whitelistedUrlsBuffer = whitelistedUrls.toMutableList()
                    whitelistedUrlsBuffer.addAll(it)

                    // Defaults are added before stored entries and the set keeps first-seen order,
                    // so defaults [a, b] plus stored [b, c] become [a, b, c].
                    whitelistedUrls = whitelistedUrlsBuffer
                        .toSet()
                        .toList()
                }
                .subscribe()
        )
    }

    override fun onCleared() {
        // Disposes the subscription made in init when the ViewModel is destroyed.
        disposables.clear()
    }
}
