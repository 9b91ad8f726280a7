package com.iflytek.home.app.main

import com.iflytek.home.app.AppDriver
import com.iflytek.home.sdk.IFlyHome
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CloudServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        // HomeApplication reads home.host when Robolectric creates it, before @Before.
        private lateinit var cloud: CloudServer

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            cloud = CloudServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() = cloud.stop()
    }

    @Test
    fun signInOnTheLoginPageOpensTheMainScreen() {
        val main = AppDriver.signIn(cloud)
        assertTrue(IFlyHome.isLogin())
        assertTrue(main.supportFragmentManager.fragments.size >= 5)
    }
}
