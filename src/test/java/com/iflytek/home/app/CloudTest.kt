package com.iflytek.home.app

import org.junit.AfterClass
import org.junit.BeforeClass
import standin.CloudServer

/**
 * A test class that drives the app: the cloud stand-in runs for the whole class. It starts before
 * the application, which reads `home.host` when it is created.
 */
abstract class CloudTest {
    companion object {
        lateinit var cloud: CloudServer

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            cloud = CloudServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() = cloud.stop()
    }
}
