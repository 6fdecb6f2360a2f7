/*
 * Gson request body that sends the customer id, the push token and the stored web token when
 * registering for push.
 */
package com.calritra.electricity.models

import com.google.gson.annotations.SerializedName

data class FirebaseRegistrationBody(

    @SerializedName("customerId")
    val customerId: Long,

    @SerializedName("pushId")
    val pushId: String,

    @SerializedName("token")
    val webToken: String
)
