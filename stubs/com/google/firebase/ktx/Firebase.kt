// Stand-in for Firebase's Kotlin extensions entry point (not available here): the receiver for
// extension properties such as Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
