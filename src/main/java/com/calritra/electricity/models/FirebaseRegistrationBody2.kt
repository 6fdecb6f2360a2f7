/*
 * Gson request body that carries the customer id and a device type, which defaults to GOOGLE.
 */
package com.calritra.electricity.models

import com.google.gson.annotations.SerializedName

data class FirebaseRegistrationBody2(

    @SerializedName("customerId")
    val customerId: Long,

    @SerializedName("deviceType")
    val deviceType: String = "GOOGLE",

)
