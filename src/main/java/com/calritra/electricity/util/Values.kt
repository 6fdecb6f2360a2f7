package com.calritra.electricity.util

/**
 * Here are the base values to be used in the whole app.
 */
val defaultWhitelistedUrls = listOf(
    "app-powerco-prod",
    "app.powerco.example",
    "app-powerco-dev-webapp.powerco.example"
)
