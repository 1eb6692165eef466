package com.cytador.kkbms.assistant.util.SendMessage

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner that leaves jakarta.mail / jakarta.activation (and their com.sun
 * implementations) to the JVM's class loader, so the mail providers that Session loads by name
 * and the classes the app names directly are the same ones.
 */
class JakartaMailTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("jakarta.mail.")
            .doNotAcquirePackage("jakarta.activation.")
            .doNotAcquirePackage("com.sun.mail.")
            .doNotAcquirePackage("com.sun.activation.")
            .build()
}
