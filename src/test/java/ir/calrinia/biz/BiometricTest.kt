/*
 * Drives the CalriniaBiometric plugin through the host's command strings and checks its replies as
 * JSON text. A "biometric" host command either picks the state that isAvailable reports or answers
 * the prompt that authenticate has opened.
 */
package ir.calrinia.biz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

class BiometricTest : HostTest() {
    /**
     * Sends the state to the host's biometric command, then returns the data of an isAvailable
     * call as a string.
     */
    private fun availability(state: String): String {
        host.run("biometric $state")
        return host.data("CalriniaBiometric", "isAvailable").toString()
    }

    @Test
    fun isAvailableMapsTheSystemAnswer() {
        assertEquals("{\"available\":true,\"reason\":\"ok\"}", availability("ok"))
        assertEquals("{\"available\":false,\"reason\":\"none_enrolled\"}", availability("none_enrolled"))
        assertEquals("{\"available\":false,\"reason\":\"no_hardware\"}", availability("no_hardware"))
        // Two states share one reason: hw_unavailable is expected to report no_hardware as well,
        // and an unnamed number such as 15 gives unavailable.
        assertEquals("{\"available\":false,\"reason\":\"no_hardware\"}", availability("hw_unavailable"))
        assertEquals("{\"available\":false,\"reason\":\"unavailable\"}", availability("15"))
    }

    @Test
    fun authenticateResolvesTheUsersAnswer() {
        host.run("""{"pluginId":"CalriniaBiometric","methodName":"authenticate","options":{"title":"T","subtitle":"S"}}""")
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals("T S", "${prompt.title} ${prompt.subtitle}")
        assertTrue(host.run("biometric success").contains("reply CalriniaBiometric.authenticate ok {\"success\":true}"))
        host.run("""{"pluginId":"CalriniaBiometric","methodName":"authenticate","options":{}}""")
        // With empty options the subtitle falls back to a fixed default text.
        assertEquals("با اثر انگشت، چهره یا قفل گوشی", ShadowBiometricPrompt.getCurrentPrompt()!!.subtitle)
        // Cancelling still resolves the call as ok, with success false, an error text and code 10.
        assertTrue(host.run("biometric cancel").contains("ok {\"success\":false,\"error\":\"Cancelled by user\",\"code\":10}"))
    }
}
