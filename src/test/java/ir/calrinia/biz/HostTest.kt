package ir.calrinia.biz

import ir.calrinia.biz.host.AppHost
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test boots the app in the host (stubs/), the phone granting these permissions first. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest(private vararg val granted: String) {
    lateinit var host: AppHost

    @Before
    fun boot() {
        host = AppHost.start(*granted)
    }

    @After
    fun stop() = host.stop()

    fun listen(plugin: String, event: String) = host.run("""{"pluginId":"$plugin","methodName":"addListener","options":{"eventName":"$event"}}""")
}
