package eu.dravarix.kuechenmonitor

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var app: AppDriver? = null

    private fun app(biometric: Boolean = true, portalUp: Boolean = true) = AppDriver(biometric, portalUp).also { app = it }

    @After fun stop() { app?.stop() }

    private fun enrolled(): AppDriver = app().apply {
        signIn(); start()
        press(BUTTON_POSITIVE)
        password().setText("geheim"); press(BUTTON_POSITIVE)
        finger(true)
    }

    @Test fun enrollmentRegistersTheDeviceWithTheServer() {
        val app = enrolled()
        assertEquals("Schnellanmeldung aktiviert. Beim nächsten App-Start genügt der Fingerabdruck.", app.toast())
        assertTrue(app.prefs().getBoolean("registered", false))
        assertTrue(app.portal!!.devices.containsKey(app.prefs().getString("device", null)))
    }
}
