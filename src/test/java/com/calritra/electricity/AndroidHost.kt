/*
 * Before each test, the sandbox's test environment is switched by reflection to install content
 * providers. Only then does Robolectric's own beforeTest set up the Application.
 */
package com.calritra.electricity

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the Android host of this app: like the platform, it installs the manifest's
 * content providers before Application.onCreate (Robolectric leaves them out by default).
 */
class AndroidHost(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // The method is looked up by name on the runtime class, so an environment without it fails
        // every test with NoSuchMethodException.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
