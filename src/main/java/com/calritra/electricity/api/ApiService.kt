/*
 * Declares Retrofit HTTP endpoints that each return an RxJava Single of untyped Any: a GET that
 * looks up a delivery point by meter id, and two POSTs that send different registration bodies.
 */
package com.calritra.electricity.api

import com.calritra.electricity.models.FirebaseRegistrationBody
import com.calritra.electricity.models.FirebaseRegistrationBody2

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
  @GET("api/power/delivery-point/{meter-id}")
  fun getMeterFromId(@Path("meter-id") meterId: String, @Header("token") token: String): Single<Any>

  /**
   * Retrofit sends requests with an absolute URL like this one there, not to the base URL that the
   * relative paths use.
   */
  @POST("https://functions.example/registerPushId?=")
  fun registerFirebaseMessaging(@Body body: FirebaseRegistrationBody): Single<Any>

  @POST("api/push-device-token")
  fun registerFirebaseMessaging2(@Body body: FirebaseRegistrationBody2): Single<Any>

}
