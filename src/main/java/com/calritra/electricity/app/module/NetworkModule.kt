/*
 * Koin keeps one OkHttpClient, Retrofit, ApiService and ApiDataSource, and each one is built from
 * the one before it through get(). The OkHttpClient definition therefore decides how every API
 * call is sent. Responses are parsed with Gson, and ApiService methods may return RxJava 2 types.
 */
package com.calritra.electricity.app.module

import com.calritra.electricity.api.ApiDataSource
import com.calritra.electricity.api.ApiService
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit on the app's API host; ApiService's relative paths resolve against it.
 */
val networkModule = module {
    single { OkHttpClient.Builder().build() }
    single {
        // Retrofit rejects a base URL whose path does not end in a slash.
        Retrofit.Builder()
            .baseUrl("https://app.power.example/")
            .client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }
    single { get<Retrofit>().create(ApiService::class.java) }
    single { ApiDataSource(get()) }
}
