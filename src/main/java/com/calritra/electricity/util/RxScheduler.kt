/*
 * Extension that makes a Single subscribe on the IO scheduler.
 */
package com.calritra.electricity.util

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun <T> Single<T>.subscribeOnScheduler(): Single<T> {
    return subscribeOn(Schedulers.io())
}
