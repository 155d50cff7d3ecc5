package eu.dravarix.kuechenmonitor

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.FingerprintStub
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub
import stubs.PortalStub

/** Starts the real MainActivity against the stand-ins and reads what its screen shows. */
class AppDriver(portalUp: Boolean = true) {
    /**
     * Without a portal nothing listens on the origin's port. The server binds that port, so only
     * one PortalStub per origin can run at a time, which is why stop() must be called.
     */
    val portal: PortalStub? = if (portalUp) PortalStub(NativeDeviceAuth.origin) else null
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Throws UninitializedPropertyAccessException until start() has run.
     */
    val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)!!

    init {
        org.robolectric.shadows.ShadowLog.stream = System.out
        // Clears all stored key pairs, so each new driver starts without an enrolled key.
        AndroidKeyStoreStub.install()
        biometric(true)
    }

    /** Says whether the device has a usable fingerprint or device lock. */
    fun biometric(available: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(available)
            setAuthenticatorType(if (available) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL else 0)
        }
        // Below API 30 androidx asks the fingerprint sensor instead.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        // Zero enrolled fingerprints together with no detected hardware makes the sensor unusable
        // below API 30.
        Shadow.extract<ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(available); setDefaultFingerprints(if (available) 1 else 0) }
    }

    /** Signs the WebView in as the portal's login page would. */
    fun signIn(eligible: Boolean = true) {
        // Throws a NullPointerException when the driver was built with portalUp = false. The
        // cookie goes into the shared CookieManager, so the WebView starts out signed in.
        CookieManager.getInstance().setCookie("${NativeDeviceAuth.origin}/", portal!!.signIn("koch", "geheim", eligible))
    }

    /**
     * setup() runs create, start and resume, so onCreate's first load and startAfterUpdateCheck
     * have already been called when settle begins.
     */
    fun start() = apply { println("Nutzer: startet die App"); controller = Robolectric.buildActivity(MainActivity::class.java).setup(); settle() }

    /** Lets network threads answer and runs what they post to the main thread, delays included. */
    fun settle() {
        // 40 rounds of 15 ms real sleep and 100 ms of looper time give background threads about
        // 600 ms to answer, and run main-thread posts delayed up to about 4 s.
        repeat(40) {
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        show()
    }

    private var shown = ""
    /**
     * Baseline count, so that only toasts shown after this driver was built are printed.
     */
    private var toasts = ShadowToast.shownToastCount()

    /** Prints what the screen shows whenever it has changed, so that a run reads as the user sees it. */
    private fun show() {
        val screen = "Bildschirm: " + (if (locked()) "gesperrt" else "Seite ${shadowOf(web).lastLoadedUrl}") +
            (if (activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null) " | Fingerabdruck verlangt" else "") +
            (dialog?.let { " | Dialog \"${title()}\": ${it.findViewById<TextView>(android.R.id.message)?.text}" } ?: "")
        if (screen != shown) println(screen.also { shown = it })
        val count = ShadowToast.shownToastCount()
        // Only the latest toast's text is printed, even if several appeared since the last check.
        if (count > toasts) { toasts = count; println("Toast: ${toast()}") }
    }

    /**
     * Calls the WebView client's onPageFinished directly with the current URL, which MainActivity
     * forwards to auth.onPageReady. No real page load happens.
     */
    fun pageLoaded() = web.let { shadowOf(it).webViewClient.onPageFinished(it, it.url) }

    fun locked() = activity.findViewById<View>(R.id.lock)!!.visibility == View.VISIBLE

    /**
     * A dismissed dialog gives null, so title() is null once a dialog has been answered and no new
     * one has opened.
     */
    val dialog: AlertDialog? get() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    fun title() = dialog?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    /**
     * which is one of DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. Fails with a
     * NullPointerException when no dialog is showing.
     */
    fun press(which: Int) = dialog!!.getButton(which).run { println("Nutzer: tippt \"$text\""); performClick(); settle() }
    fun password(): EditText = findEdit(dialog!!.window!!.decorView)!!
    /**
     * Depth-first search that returns the first EditText in the dialog's view tree.
     */
    private fun findEdit(view: View): EditText? = view as? EditText
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEdit(group.getChildAt(it)) } }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun logout() {
        println("Nutzer: tippt \"Abmelden\"")
        // MainActivity ignores which item was chosen, so any menu item acts as "Abmelden".
        activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem()); settle()
    }

    fun finger(accept: Boolean) {
        println(if (accept) "Nutzer: legt den Finger auf" else "Nutzer: bricht den Fingerabdruck ab")
        // FingerprintStub throws IllegalStateException when no BiometricPrompt is open.
        if (accept) FingerprintStub.accept(activity) else FingerprintStub.cancel(activity)
        settle()
    }

    /**
     * The preference file in which the tests read registered, device and pending_revocations.
     */
    fun prefs() = activity.getSharedPreferences("meinetaz_native_auth_v1", Context.MODE_PRIVATE)

    /**
     * Frees the port for the next test. Resetting ShadowDialog keeps a dialog from this test from
     * being seen as the latest one later.
     */
    fun stop() { portal?.stop(); ShadowDialog.reset() }
}
