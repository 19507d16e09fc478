package ir.calrinia.biz

import ir.calrinia.biz.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun getInfo() {
        val host = AppHost.start()
        assertEquals("1.0.1", host.data("CalriniaApp", "getInfo").getString("versionName"))
    }
}
