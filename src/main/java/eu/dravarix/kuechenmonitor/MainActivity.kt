/*
 * The launcher Activity: shows the portal in a WebView and joins NativeDeviceAuth to its life cycle,
 * its page loads and the "Abmelden" menu item; a plain lock view hides the page while locked.
 */
package eu.dravarix.kuechenmonitor

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var lock: View
    private lateinit var auth: NativeDeviceAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById<WebView>(R.id.web)!!
        lock = findViewById<View>(R.id.lock)!!
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) { auth.onPageReady() }
        }
        // The WebView may be asked only on the main thread; requests run on background threads.
        val agent = web.settings.userAgentString
        auth = NativeDeviceAuth(this, ::showLock, { web.reload() }, { agent },
            { showLock(false); web.loadUrl("${NativeDeviceAuth.origin}/") }, { showLock(true) })
        findViewById<View>(R.id.unlock)!!.setOnClickListener { auth.onPageReady() }
        web.loadUrl("${NativeDeviceAuth.origin}/")
        auth.startAfterUpdateCheck()
    }

    private fun showLock(locked: Boolean) {
        lock.visibility = if (locked) View.VISIBLE else View.GONE
        web.visibility = if (locked) View.INVISIBLE else View.VISIBLE
    }

    override fun onResume() { super.onResume(); auth.unlockOnResume() }

    override fun onStop() { super.onStop(); auth.lockForReturn() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { menu.add("Abmelden"); return true }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        auth.revokeAndLogout {
            CookieManager.getInstance().removeAllCookies(null)
            web.loadUrl("${NativeDeviceAuth.origin}/")
        }
        return true
    }
}
