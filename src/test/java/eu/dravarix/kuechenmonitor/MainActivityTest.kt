/*
 * Tells the quick-login stories of the app through AppDriver, from enrollment and fingerprint
 * login after a restart to the lock on leaving, logout with revocation, and the error cases. It
 * also covers an unreachable portal, an unknown device, missing biometrics, a refused origin and
 * overlapping page loads. Each test builds its driver through app(), so @After can stop that
 * driver's portal. Most tests begin from enrolled(), and start() is then called again to act as a
 * restart of the app.
 */
package eu.dravarix.kuechenmonitor

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var app: AppDriver? = null

    private fun app(portalUp: Boolean = true) = AppDriver(portalUp).also { app = it }

    @After fun stop() { app?.stop() }

    /**
     * Sign in (eligible), start, accept the "Schnellanmeldung aktivieren?" offer, and enter the
     * password that signIn stored for "koch". The finger then confirms the prompt, which leaves
     * the device enrolled and the app unlocked.
     */
    private fun enrolled(): AppDriver = app().apply {
        signIn(); start()
        press(BUTTON_POSITIVE)
        password().setText("geheim"); press(BUTTON_POSITIVE)
        finger(true)
    }

    /**
     * With no portal, the first page load shows the error dialog. After OK, a second page load
     * shows no dialog, so the failure is reported once per start.
     */
    @Test fun startRoundReportsAnUnreachablePortalOnceAndStaysUnlocked() {
        val down = app(portalUp = false).start()
        down.pageLoaded(); down.settle()
        assertEquals("Schnellanmeldung nicht verfügbar", down.title())
        assertFalse(down.locked())
        down.press(BUTTON_POSITIVE)
        down.pageLoaded(); down.settle()
        assertEquals(null, down.title())
    }

    @Test fun enrollmentAsksAgainAfterABlankOrWrongPassword() {
        val app = app().apply { signIn(); start(); press(BUTTON_POSITIVE) }
        // A blank password leaves the dialog open with an error on the field. A wrong one yields
        // the portal's 403 message as a dialog title, and OK leads back to the password dialog.
        app.press(BUTTON_POSITIVE)
        assertEquals("Kontopasswort erforderlich", app.password().error)
        app.password().setText("falsch"); app.press(BUTTON_POSITIVE)
        assertEquals("Kontopasswort ungültig", app.title())
        app.press(BUTTON_POSITIVE)
        assertEquals("Schnellanmeldung absichern", app.title())
    }

    @Test fun quickLoginSignsInWithTheFingerAfterARestart() {
        val app = enrolled()
        val before = app.portal!!.sessions.size
        app.start()
        assertTrue(app.locked())
        app.finger(true)
        assertFalse(app.locked())
        // The quick login adds two sessions: begin_login creates an anonymous one for the
        // challenge, and finish_login creates the signed-in one.
        assertEquals(before + 2, app.portal.sessions.size)
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("${NativeDeviceAuth.origin}/").contains("sid="))
    }

    @Test fun quickLoginWorksBelowApi30Too() {
        val sdk = Build.VERSION.SDK_INT
        // API 29 sends androidx through the FingerprintManager shadow set in AppDriver.biometric.
        // The finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val app = enrolled()
            app.start()
            assertTrue(app.locked())
            app.finger(true)
            assertFalse(app.locked())
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    }

    @Test fun laterLeavesTheOfferForThisStart() {
        val app = app().apply { signIn(); start() }
        assertEquals("Schnellanmeldung aktivieren?", app.title())
        // The negative button ("later") is pressed. The next page load must not offer again, and
        // no begin_enroll may reach the portal.
        app.press(BUTTON_NEGATIVE)
        app.pageLoaded(); app.settle()
        assertEquals(null, app.title())
        assertFalse(app.portal!!.actions.contains("begin_enroll"))
    }

    @Test fun cancelledPromptKeepsTheLockAndTheButtonTriesAgain() {
        val app = enrolled().start()
        app.finger(false)
        assertTrue(app.locked())
        // The unlock button calls auth.onPageReady again, which must open a new prompt, or
        // finger(true) would throw.
        app.activity.findViewById<android.view.View>(R.id.unlock)!!.performClick(); app.settle()
        app.finger(true)
        assertFalse(app.locked())
    }

    @Test fun unknownDeviceResetsAndFallsBackToTheLogin() {
        val app = enrolled()
        // An emptied device list makes begin_login answer 404 "Gerät unbekannt". The app must then
        // unlock and forget its registration.
        app.portal!!.devices.clear()
        app.start()
        assertFalse(app.locked())
        assertFalse(app.prefs().getBoolean("registered", false))
    }

    @Test fun withoutAFingerOrDeviceLockTheNormalLoginIsShown() {
        val app = enrolled()
        // With no biometrics, the app keeps the registration but sends no begin_login at all.
        app.biometric(false)
        app.start()
        assertFalse(app.locked())
        assertTrue(app.prefs().getBoolean("registered", false))
        assertFalse(app.portal!!.actions.contains("begin_login"))
    }

    @Test fun anotherServerErrorKeepsTheLockAndTellsOnce() {
        val app = enrolled()
        // The first portal is stopped so that the strict one can bind the same port.
        app.portal!!.stop()
        // A portal that expects another origin refuses begin_login with 403.
        val strict = PortalStub(NativeDeviceAuth.origin.replace("127.0.0.1", "localhost"))
        try {
            app.start()
            assertTrue(app.locked())
            assertEquals("Schnellanmeldung fehlgeschlagen", app.title())
            app.press(BUTTON_POSITIVE)
            app.pageLoaded(); app.settle()
            // After OK and a further page load, the lock stays and no second dialog appears.
            assertTrue(app.locked())
            assertEquals(null, app.title())
        } finally { strict.stop() }
    }

    @Test fun leavingLocksAndReturningUnlocksWithTheFinger() {
        val app = enrolled()
        // pause().stop() reaches onStop, which calls lockForReturn. restart().resume() reaches
        // onResume, which must open the prompt again.
        app.controller.pause().stop(); app.settle()
        assertTrue(app.locked())
        app.controller.restart().resume(); app.settle()
        app.finger(true)
        assertFalse(app.locked())
    }

    @Test fun logoutRevokesTheDeviceOrKeepsTheRevocationPending() {
        val app = enrolled()
        val device = app.prefs().getString("device", null)!!
        // With the portal stopped, the revoke cannot reach it, so the device id must wait in
        // pending_revocations while the registration is still dropped.
        app.portal!!.stop()
        app.logout()
        assertEquals(setOf(device), app.prefs().getStringSet("pending_revocations", null))
        assertFalse(app.prefs().getBoolean("registered", false))
        val again = AppDriver().also { this.app = it }
        // The new driver brings a fresh portal on the same port and keeps the preferences. Signing
        // in not eligible avoids the enrollment offer. The pending set must be empty after start.
        again.signIn(eligible = false); again.start()
        assertEquals(emptySet<String>(), again.prefs().getStringSet("pending_revocations", null))
        assertFalse(again.portal!!.devices.containsKey(device))
    }

    @Test fun overlappingPageLoadsAreReplayedOnce() {
        val app = app().apply { signIn(eligible = false); start() }
        val before = app.portal!!.actions.size
        // Three loads before any answer should give two status requests: one for the first load
        // and one replay for the loads that overlapped it.
        repeat(3) { app.pageLoaded() }
        app.settle()
        assertEquals(List(2) { "status" }, app.portal.actions.drop(before))
    }

    @Test fun enrollmentRegistersTheDeviceWithTheServer() {
        val app = enrolled()
        assertEquals("Schnellanmeldung aktiviert. Beim nächsten App-Start genügt der Fingerabdruck.", app.toast())
        assertTrue(app.prefs().getBoolean("registered", false))
        assertTrue(app.portal!!.devices.containsKey(app.prefs().getString("device", null)))
    }
}
