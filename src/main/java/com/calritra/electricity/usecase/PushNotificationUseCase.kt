/*
 * Holds the API data source and three repositories as public properties, and exposes a stream of
 * push redirect URLs from which blank strings are removed.
 */
package com.calritra.electricity.usecase

import com.calritra.electricity.api.ApiDataSource
import com.calritra.electricity.repository.AuthenticationRepository
import com.calritra.electricity.repository.CustomerRepository
import com.calritra.electricity.repository.NotificationRepository
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Use case which handles the logic of subscribing push notifications to pages.
 */
class PushNotificationUseCase(
    val apiDataSource: ApiDataSource,
    val notificationRepository: NotificationRepository,
    val authenticationRepository: AuthenticationRepository,
    val customerRepository: CustomerRepository
) {
    /**
     * A BehaviorSubject replays its latest value to each new subscriber, but the default empty
     * string is blank, so the filter drops it and subscribers get no initial item.
     */
    val pushRedirectionUrl: Observable<String> =
        BehaviorSubject
            .createDefault("")
            .filter { it.isNotBlank() }
}
