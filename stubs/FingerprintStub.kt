/*
 * Stand-in for the fingerprint sensor: answers the BiometricPrompt that is open in an activity, with
 * success (handing back the CryptoObject it was given, as the device does) or with a cancel.
 * Whether a biometric or device lock is available is set on Robolectric's ShadowBiometricManager
 * and, for androidx below API 30, its ShadowFingerprintManager.
 */
package androidx.biometric

import androidx.fragment.app.FragmentActivity

object FingerprintStub {
    private fun prompt(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") as? BiometricFragment
            ?: throw IllegalStateException("Kein Fingerabdruck-Dialog offen")

    fun accept(activity: FragmentActivity) = prompt(activity).let {
        it.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(it.mViewModel.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
    }

    fun cancel(activity: FragmentActivity) = prompt(activity).onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Abgebrochen")
}
