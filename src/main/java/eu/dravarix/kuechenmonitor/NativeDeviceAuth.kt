/*
 * Provides a device-bound quick sign-in for a web portal whose session lives in the WebView cookie
 * store. An EC key in the Android Keystore, usable only after biometric or device-credential
 * confirmation, signs server challenges. onPageReady drives each round: it asks the status
 * endpoint, then either locks the UI and runs a begin_login, sign, finish_login sequence, offers
 * enrollment (password check, begin_enroll, key creation, prompt, finish_enroll), or simply
 * unlocks. Server calls run on background threads through network(), and their outcomes are posted
 * to the main Handler, where busy, lockRequired and pendingPageCheck coordinate overlapping calls.
 * Local registration is the "registered" preference plus the key alias, and device ids whose
 * server revocation failed are kept and retried later.
 */
package eu.dravarix.kuechenmonitor

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONObject

/**
 * The callbacks report outcomes to the host: onLocked(true/false) shows or lifts the lock,
 * onSignedIn runs after a successful login's cookies are stored, onFallbackLogin runs when the
 * lock cannot be answered by the key or the server no longer knows the device, and onUnlockFailure
 * runs when a locked flow fails.
 */
class NativeDeviceAuth(
    private val activity: AppCompatActivity,
    private val onLocked: (Boolean) -> Unit,
    private val onSignedIn: () -> Unit,
    private val userAgent: () -> String,
    private val onFallbackLogin: () -> Unit,
    private val onUnlockFailure: () -> Unit
) {
    /**
     * Any "declined" entry is dropped as soon as the preferences are opened; reset() removes it as
     * well.
     */
    private val prefs = activity.getSharedPreferences("meinetaz_native_auth_v1", Context.MODE_PRIVATE).also {
        if (it.contains("declined")) it.edit().remove("declined").apply()
    }
    private val alias = "meinetaz_native_auth_biometric_v1"
    private val url = "$origin/inc/native-device-auth.php"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set at the start of onPageReady, enroll and revokeAndLogout, and cleared on the main thread
     * when that flow ends, so only one flow runs at a time.
     */
    private var busy = false
    /**
     * Holds the CSRF token from the latest status reply; enroll sends it with begin_enroll and,
     * through prompt, with finish_enroll.
     */
    private var storedCsrf = ""
    /**
     * Keeps the failure dialogs in network() and onPageReady to one per instance, whichever error
     * comes first.
     */
    private var noticeShown = false
    /**
     * The cookie captured with a begin_login or begin_enroll reply, sent as the Cookie header of
     * the matching finish request so both go out with the same session; cleared after a successful
     * finish.
     */
    private var pendingChallengeCookie: String? = null
    /**
     * pendingPageCheck records an onPageReady call that arrived while busy, and
     * checkRetryScheduled keeps at most one delayed retry queued for it.
     */
    private var pendingPageCheck = false
    private var checkRetryScheduled = false
    private var eligibilityNoticeLogged = false
    private var offeredEnrollment = false
    /**
     * Set by revokeAndLogout; afterwards onPageReady, lockForReturn and unlockOnResume do nothing
     * for the rest of this instance's life.
     */
    private var optedOutThisSession = false
    /**
     * Starts true when the device is already registered, so the first status check demands the
     * biometric unlock; cleared after a successful login or enrollment, on logout, and on a 404
     * reset.
     */
    private var lockRequired = isRegistered()

    /**
     * Creates the id lazily as a UUID without hyphens, i.e. 32 lowercase hex characters, and
     * persists it; after reset() removes it, the next call creates a new id.
     */
    private fun deviceId(): String =
        prefs.getString("device", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString("device", it).apply()
        }

    /**
     * A fresh AndroidKeyStore instance per call; load(null) is required before any lookup.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun keyExists(): Boolean =
        keyStore().containsAlias(alias)

    /**
     * Both parts are needed: after a keystore wipe the flag alone would send the device into a
     * login whose signing key no longer exists.
     */
    fun isRegistered(): Boolean =
        prefs.getBoolean("registered", false) && keyExists()

    /**
     * Diagnostic only; it swallows keystore errors and logs the case where the flag survived but
     * the key is gone.
     */
    private fun logLocalState(context: String) {
        val flag = prefs.getBoolean("registered", false)
        val exists = try {
            keyExists()
        } catch (error: Exception) {
            Log.e(TAG, "Keystore-Prüfung fehlgeschlagen", error)
            false
        }
        Log.i(TAG, "Lokaler Status [$context]: flag=$flag, keyExists=$exists, deviceIdPresent=${prefs.contains("device")}")
        if (flag && !exists) {
            Log.e(
                TAG,
                "Keystore-Schlüssel fehlt trotz gespeichertem Aktivierungsstatus. App-Daten/Keystore oder Schlüssel wurden zurückgesetzt."
            )
        }
    }

    /**
     * Entry point once the host is ready; it logs the local state and starts the first status
     * round.
     */
    fun startAfterUpdateCheck() {
        logLocalState("App-Start")
        Log.i(TAG, "Startprüfung: registered=${isRegistered()}, keyExists=${keyExists()}, lockRequired=$lockRequired")
        onPageReady()
    }

    /**
     * Signatures and the public key travel as URL-safe Base64 without padding or line breaks.
     */
    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun decode(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)

    /**
     * sessionCookie is the cookie string after the reply's Set-Cookie headers were applied, or the
     * request's own cookie when the reply set none.
     */
    private data class Reply(val body: JSONObject, val cookies: List<String>, val sessionCookie: String?)
    /**
     * Carries the HTTP status so callers can branch on it, as onPageReady does on 404 and enroll
     * on 403.
     */
    private class AuthFailure(val status: Int, message: String) : Exception(message)

    // Device ids whose server-side revocation still has to be sent.
    private fun rememberPendingRevoke(device: String) {
        // Only ids in the 32-hex format that deviceId produces are stored; commit() writes
        // synchronously so the id is on disk before the revoke request is attempted.
        if (!Regex("[a-f0-9]{32}").matches(device)) return
        val pending = prefs.getStringSet("pending_revocations", emptySet())!!.toMutableSet()
        pending.add(device)
        prefs.edit().putStringSet("pending_revocations", pending).commit()
    }

    private fun forgetPendingRevoke(device: String) {
        val pending = prefs.getStringSet("pending_revocations", emptySet())!!.toMutableSet()
        if (pending.remove(device)) {
            prefs.edit().putStringSet("pending_revocations", pending).commit()
        }
    }

    /**
     * Runs on a background thread during a logged-in status check, one revoke request per stored
     * id; an id is dropped only when the server answers revoked=true, so failures stay queued for
     * the next call.
     */
    private fun flushPendingRevocations(csrf: String) {
        val pending = prefs.getStringSet("pending_revocations", emptySet())!!.toList()
        for (device in pending) {
            try {
                val reply = request("revoke", JSONObject(), csrf, deviceOverride = device)
                if (reply.body.optBoolean("revoked")) forgetPendingRevoke(device)
            } catch (error: Exception) {
                Log.w(TAG, "Ausstehender Geraetewiderruf noch nicht moeglich: ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Deletes the key and the "registered" and "device" entries with a synchronous commit;
     * lockRequired is left alone, so callers set it themselves.
     */
    private fun reset(reason: String) {
        Log.w(TAG, "Gerätefreigabe wird zurückgesetzt: $reason")
        logLocalState("vor Reset")
        try { keyStore().deleteEntry(alias) } catch (error: Exception) {
            Log.e(TAG, "Schlüssel konnte nicht gelöscht werden", error)
        }
        val saved = prefs.edit().remove("registered").remove("device").remove("declined").commit()
        Log.i(TAG, "Lokaler Widerruf auf Datenträger gespeichert=$saved")
        logLocalState("nach Reset")
    }

    /**
     * "status" is a GET with a query parameter; every other action is a POST whose JSON body gets
     * "action" and "device" added to the passed object. Any non-2xx status or a body without
     * ok=true becomes AuthFailure, e.g. a 200 with {"ok":false,"error":"x"} throws
     * AuthFailure(200, "x").
     */
    private fun request(action: String, data: JSONObject? = null, csrf: String? = null,
                        cookieOverride: String? = null, deviceOverride: String? = null): Reply {
        val endpoint = if (action == "status") "$url?action=status" else url
        // cookieOverride lets a finish request reuse the cookie captured at its begin step instead
        // of whatever the WebView store holds now.
        val initialCookie = cookieOverride ?: CookieManager.getInstance().getCookie("$origin/")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 9_000
            readTimeout = 9_000
            // Redirects are not followed; a 3xx lies outside 200..299 and is therefore never taken
            // as success.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", userAgent())
            if (initialCookie != null) setRequestProperty("Cookie", initialCookie)
            if (data != null) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Origin", origin)
                if (csrf != null) setRequestProperty("X-Native-CSRF", csrf)
                // deviceOverride lets revocations target a stored older id instead of the current
                // one.
                data.put("action", action).put("device", deviceOverride ?: deviceId())
                outputStream.use { it.write(data.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        try {
            val code = connection.responseCode
            // Error bodies come from errorStream, which may be null; the empty text then fails to
            // parse and the default error message is used.
            val body = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw AuthFailure(code, json.optString("error", "Geräteanmeldung nicht verfügbar"))
            }
            // Set-Cookie headers are matched case-insensitively, written to the WebView store and
            // flushed so the page shares the same session.
            val cookies = connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
            if (cookies.isNotEmpty()) {
                val cookieManager = CookieManager.getInstance()
                cookies.forEach { cookieManager.setCookie("$origin/", it) }
                cookieManager.flush()
            }
            val sessionCookie = if (cookies.isEmpty()) {
                initialCookie
            } else {
                CookieManager.getInstance().getCookie("$origin/") ?: initialCookie
            }
            return Reply(json, cookies, sessionCookie)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs work on a new thread. Any exception escaping it is handled on the main thread: busy is
     * cleared, the lock is lifted or onUnlockFailure is called depending on lockRequired, a dialog
     * appears once for HTTP or I/O errors, and a queued page check is replayed.
     */
    private fun network(work: () -> Unit) {
        Thread {
            try { work() } catch (error: Exception) {
                val status = if (error is AuthFailure) "HTTP ${error.status}" else error.javaClass.simpleName
                val detail = "$status: ${error.message}"
                Log.e(TAG, "Geräteauthentifizierung fehlgeschlagen: $detail", error)
                main.post {
                busy = false
                if (!lockRequired) onLocked(false) else {
                    onUnlockFailure()
                }
                if (!noticeShown && (error is AuthFailure || error is IOException)) {
                    noticeShown = true
                    AlertDialog.Builder(activity)
                        .setTitle("Schnellanmeldung nicht verfügbar")
                        .setMessage("Der Geräte-Anmeldedienst antwortet nicht korrekt.\n\n$detail\n\nDie normale Passkey-Anmeldung funktioniert weiterhin.")
                        .setPositiveButton("OK", null).show()
                }
                checkPendingPage()
            } }
        }.start()
    }

    /**
     * Replays a queued onPageReady 400 ms later and clears the flag so it runs once.
     */
    private fun checkPendingPage() {
        if (pendingPageCheck) {
            pendingPageCheck = false
            main.postDelayed({ onPageReady() }, 400)
        }
    }

    /**
     * Does nothing if the alias already exists. The P-256 signing key requires user authentication
     * for every use (timeout 0 on API 30+, -1 before), so each signature needs a prompt bound to a
     * CryptoObject.
     */
    private fun createKey() {
        if (keyExists()) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        } else {
            @Suppress("DEPRECATION") builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        generator.initialize(builder.build())
        generator.generateKeyPair()
    }

    /**
     * The Signature is initialized before the prompt; the keystore permits sign() on this object
     * only after the prompt succeeds. A missing key makes the cast fail, which prompt() catches.
     */
    private fun makeSignature(): Signature {
        val key = keyStore().getKey(alias, null) as PrivateKey
        return Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
    }

    /**
     * Device credential is allowed only from API 30; below that only strong biometrics remain, so a
     * negative button becomes mandatory for BiometricPrompt. onPageReady asks for the same.
     */
    private fun allowedAuthenticators(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else BiometricManager.Authenticators.BIOMETRIC_STRONG

    private fun prompt(operation: String, challenge: String, csrf: String?) {
        try {
            val signature = makeSignature()
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(if (operation == "login") "Meine taz anmelden" else "Schnellanmeldung einrichten")
                .setSubtitle("Fingerabdruck oder Gerätesperre bestätigen")
                .setAllowedAuthenticators(allowedAuthenticators())
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) info.setNegativeButtonText("Abbrechen")
            // Callbacks run on the main executor, so they may touch UI state directly.
            val biometricPrompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                try {
                    val localSignature = result.cryptoObject?.signature ?: throw IllegalStateException("Keine Signatur")
                    // Signed data that binds the operation, this device and the server challenge.
                    val payload = "meinetaz-native-v1|$operation|${deviceId()}|$challenge"
                    localSignature.update(payload.toByteArray(Charsets.UTF_8))
                    // The signed payload has the shape "meinetaz-native-v1|login|<device
                    // id>|<challenge>".
                    val encodedSignature = encode(localSignature.sign())
                    network {
                        val json = JSONObject().put("signature", encodedSignature)
                        // Enrollment also sends the X.509-encoded public key from the keystore
                        // certificate so the server can check this and later signatures.
                        if (operation == "enroll") json.put("public_key", encode(keyStore().getCertificate(alias).publicKey.encoded))
                        // The finish request reuses the cookie captured at the begin step; csrf is
                        // null for login.
                        val reply = request(
                            if (operation == "login") "finish_login" else "finish_enroll",
                            json,
                            csrf,
                            pendingChallengeCookie
                        )
                        pendingChallengeCookie = null
                        main.post {
                            if (operation == "enroll") {
                                // commit() reports whether the flag reached disk; if it failed or
                                // the key is missing, a warning dialog replaces the success toast,
                                // but the lock is lifted in both cases.
                                val saved = prefs.edit().putBoolean("registered", true).commit()
                                logLocalState("nach Aktivierung")
                                if (saved && isRegistered()) {
                                    Log.i(TAG, "Schnellanmeldung serverseitig eingerichtet und lokal dauerhaft gespeichert")
                                    Toast.makeText(activity, "Schnellanmeldung aktiviert. Beim nächsten App-Start genügt der Fingerabdruck.", Toast.LENGTH_LONG).show()
                                } else {
                                    Log.e(TAG, "Gerätefreigabe wurde serverseitig erstellt, lässt sich aber nicht dauerhaft lokal speichern")
                                    AlertDialog.Builder(activity)
                                        .setTitle("Schnellanmeldung nicht gespeichert")
                                        .setMessage("Android konnte die Gerätefreigabe nicht vollständig speichern. Bitte Logcat MeineTazNativeAuth prüfen.")
                                        .setPositiveButton("OK", null).show()
                                }
                                busy = false; lockRequired = false; onLocked(false); checkPendingPage()
                                return@post
                            }
                            // The reply's cookies are written again with completion callbacks so
                            // onSignedIn runs only after the store holds them.
                            syncSessionCookies(reply.cookies) {
                                busy = false; lockRequired = false; onLocked(false)
                                onSignedIn(); checkPendingPage()
                            }
                        }
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "Signatur fehlgeschlagen", error)
                    busy = false
                    if (!lockRequired) onLocked(false)
                    else onUnlockFailure()
                    checkPendingPage()
                }
            }
                // Reached on cancel, lockout or hardware errors; enrollment just unlocks, while a
                // login counts as a failed unlock.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    busy = false
                    if (operation == "enroll") onLocked(false) else onUnlockFailure()
                    checkPendingPage()
                }
            })
            biometricPrompt.authenticate(info.build(), BiometricPrompt.CryptoObject(signature))
        } catch (error: Exception) {
            Log.w(TAG, "BiometricPrompt nicht bereit", error)
            busy = false
            if (!lockRequired) onLocked(false)
            else onUnlockFailure()
            checkPendingPage()
        }
    }

    /**
     * Counts down one completion callback per cookie and flushes and calls done when the last one
     * arrives; e.g. three cookies go 3, 2, 1, 0, then done runs once. An empty list calls done
     * immediately.
     */
    private fun syncSessionCookies(cookies: List<String>, done: () -> Unit) {
        val manager = CookieManager.getInstance()
        if (cookies.isEmpty()) {
            done()
            return
        }
        var pending = cookies.size
        cookies.forEach { cookie ->
            manager.setCookie("$origin/", cookie) {
                pending--
                if (pending == 0) {
                    manager.flush()
                    done()
                }
            }
        }
    }

    /**
     * Called on page load and resume. While busy it queues itself and schedules one retry after
     * 1200 ms; otherwise it starts a status round that ends in login, enrollment offer or unlock.
     */
    fun onPageReady() {
        if (optedOutThisSession) return
        if (busy) {
            pendingPageCheck = true
            if (!checkRetryScheduled) {
                checkRetryScheduled = true
                main.postDelayed({
                    checkRetryScheduled = false
                    // Replays only if the earlier flow has finished by then; otherwise the flow's
                    // own checkPendingPage call picks it up.
                    if (!busy && pendingPageCheck) checkPendingPage()
                }, 1200)
            }
            return
        }
        busy = true
        Log.i(TAG, "KSS-Seite geladen; prüfe Gerätefreigabe")
        network {
            val status = request("status").body
            storedCsrf = status.optString("csrf")
            // Stored revocations are sent only in a logged-in session with a non-blank CSRF token.
            if (status.optBoolean("logged") && storedCsrf.isNotBlank()) flushPendingRevocations(storedCsrf)
            val logged = status.optBoolean("logged")
            val eligible = status.optBoolean("eligible")
            val registered = isRegistered()
            val cookieAvailable = !CookieManager.getInstance().getCookie("$origin/").isNullOrEmpty()
            Log.i(TAG, "Status: logged=$logged, eligible=$eligible, registered=$registered; Sitzungscookie=$cookieAvailable")
            if (isRegistered() && lockRequired) {
                val canBiometric = BiometricManager.from(activity).canAuthenticate(allowedAuthenticators()) ==
                    BiometricManager.BIOMETRIC_SUCCESS
                if (!canBiometric) {
                    main.post { busy = false; onFallbackLogin(); checkPendingPage() }
                    return@network
                }
                try {
                    // begin_login is a POST without CSRF; busy stays true through the prompt until
                    // it finishes.
                    val begin = request("begin_login", JSONObject())
                    val challenge = begin.body.getString("challenge")
                    pendingChallengeCookie = begin.sessionCookie
                    Log.i(TAG, "Login-Challenge erhalten, Sitzung für Abschluss festgehalten")
                    main.post { onLocked(true); prompt("login", challenge, null) }
                } catch (error: AuthFailure) {
                    main.post {
                        busy = false
                        Log.e(TAG, "begin_login: HTTP ${error.status}: ${error.message}")
                        // A 404 means the server no longer knows this device, so local state is
                        // wiped and the normal login is used.
                        if (error.status == 404) {
                            reset("Server meldet Gerätefreigabe nicht vorhanden (HTTP 404)")
                            lockRequired = false
                            onFallbackLogin()
                        } else {
                            onUnlockFailure()
                            if (!noticeShown) {
                                noticeShown = true
                                AlertDialog.Builder(activity)
                                    .setTitle("Schnellanmeldung fehlgeschlagen")
                                    .setMessage("HTTP ${error.status}: ${error.message}")
                                    .setPositiveButton("OK", null).show()
                            }
                        }
                        checkPendingPage()
                    }
                }
            } else if (logged) {
                // The enrollment offer appears at most once per instance and only for an
                // unregistered, eligible session.
                if (!isRegistered() && !offeredEnrollment && status.optBoolean("eligible", false)) {
                    offeredEnrollment = true
                    Log.i(TAG, "Berechtigt: zeige Aktivierungsdialog")
                    main.post {
                        busy = false
                        // Dropping the queued check keeps a replay from running while the dialog
                        // is open.
                        pendingPageCheck = false
                    AlertDialog.Builder(activity)
                        .setTitle("Schnellanmeldung aktivieren?")
                        .setMessage("Danach genügt beim Start ein Fingerabdruck oder die Gerätesperre. Eine neue Passkey-Auswahl ist nicht nötig. Die Gerätefreigabe ist serverseitig widerrufbar.")
                        .setPositiveButton("Aktivieren") { _, _ -> askEnrollmentPassword() }
                        .setNegativeButton("Später", null)
                        .show()
                    }
                } else main.post {
                    busy = false
                    onLocked(false)
                    if (!isRegistered() && !status.optBoolean("eligible")
                            && !eligibilityNoticeLogged) {
                        eligibilityNoticeLogged = true
                        Log.i(TAG, "Reguläre Sitzung ohne aktuelle Passkey-Freigabe; keine Schnellanmeldung eingerichtet")
                    }
                    checkPendingPage()
                }
            } else main.post { busy = false; onLocked(false); checkPendingPage() }
        }
    }

    /**
     * The positive button's listener is attached in onShow so a blank password keeps the dialog
     * open with an error instead of closing it.
     */
    private fun askEnrollmentPassword() {
        val passwordField = EditText(activity).apply {
            setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; transformationMethod = PasswordTransformationMethod.getInstance(); hint = "Kontopasswort"
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
            addView(passwordField)
            addView(CheckBox(context).apply {
                text = "Passwort anzeigen"
                setOnCheckedChangeListener { _, checked ->
                    passwordField.transformationMethod = if (checked) SingleLineTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
                    passwordField.setSelection(passwordField.text.length)
                }
            })
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Schnellanmeldung absichern")
            .setMessage("Einmalig das aktuelle Kontopasswort bestätigen. Bei späteren App-Starts genügt weiterhin der Fingerabdruck oder die Geräte-PIN.")
            .setView(container)
            .setPositiveButton("Bestätigen", null)
            .setNegativeButton("Abbrechen", null)
            .create()
        // The field is emptied on every dismissal, and again before enroll, so the password does
        // not remain in the view.
        dialog.setOnDismissListener { passwordField.text.clear() }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val password = passwordField.text.toString()
                if (password.isBlank()) { passwordField.error = "Kontopasswort erforderlich"; return@setOnClickListener }
                passwordField.text.clear()
                dialog.dismiss()
                enroll(password)
            }
        }
        dialog.show()
    }

    private fun enroll(password: String) {
        // Ignored while another flow runs or once registered.
        if (busy || isRegistered()) return
        busy = true
        network {
            val begin = try { request("begin_enroll", JSONObject().put("password", password), storedCsrf) }
            catch (error: AuthFailure) {
                // Only a 403 with exactly this message offers a retry; any other failure is
                // rethrown to network()'s generic handler.
                if (error.status == 403 && error.message == "Kontopasswort ungültig") {
                    Log.w(TAG, "Enrollment: Kontopasswort vom Server abgelehnt (HTTP 403)")
                    main.post {
                        busy = false
                        onLocked(false)
                        AlertDialog.Builder(activity)
                            .setTitle("Kontopasswort ungültig")
                            .setMessage("Das aktuelle Kontopasswort konnte nicht bestätigt werden. Die Passkey-Anmeldung bleibt gültig. Bitte kontrolliere die Eingabe, bevor du es erneut versuchst.")
                            .setPositiveButton("Erneut versuchen") { _, _ -> askEnrollmentPassword() }
                            .setNegativeButton("Abbrechen", null)
                            .show()
                        checkPendingPage()
                    }
                    return@network
                }
                throw error
            }
            val challenge = begin.body.getString("challenge")
            pendingChallengeCookie = begin.sessionCookie
            // The key must exist before prompt() builds the Signature; creation runs on the
            // background thread.
            createKey()
            main.post { prompt("enroll", challenge, storedCsrf) }
        }
    }

    /**
     * Locks only when there is a key to unlock with and the user has not logged out.
     */
    fun lockForReturn() {
        if (isRegistered() && !optedOutThisSession) { lockRequired = true; onLocked(true) }
    }

    fun unlockOnResume() {
        if (isRegistered() && !optedOutThisSession) onPageReady()
    }

    /**
     * Marks the session opted out, queues the device id for revocation before any network call,
     * tries status and revoke, then always resets locally and calls next on the main thread; an
     * unsent revocation stays queued for a later logged-in status check.
     */
    fun revokeAndLogout(next: () -> Unit) {
        Log.w(TAG, "Abmeldepfad aufgerufen: Gerätefreigabe wird bei bestehender Registrierung widerrufen")
        optedOutThisSession = true
        lockRequired = false
        if (!isRegistered()) { next(); return }
        busy = true
        val localDevice = prefs.getString("device", null)
        if (localDevice != null) rememberPendingRevoke(localDevice)
        network {
            try {
                val status = request("status").body
                if (status.optBoolean("logged") && localDevice != null) {
                    // The revoke request uses the CSRF token from the status reply just received.
                    val result = request("revoke", JSONObject(), status.getString("csrf"), deviceOverride = localDevice)
                    if (result.body.optBoolean("revoked")) forgetPendingRevoke(localDevice)
                }
            } catch (error: Exception) {
                Log.w(TAG, "Serverwiderruf ausstehend; wird bei naechster Anmeldung wiederholt", error)
            }
            main.post { reset("Benutzer hat Abmeldung aufgerufen"); busy = false; onLocked(false); next() }
        }
    }

    companion object {
        private const val TAG = "MeineTazNativeAuth"
        /** The portal origin, one setting: the system property portal.origin, for runs against a stand-in. */
        val origin: String = System.getProperty("portal.origin") ?: "https://portal.example"
    }
}
