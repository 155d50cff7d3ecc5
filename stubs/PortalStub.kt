/*
 * Stand-in for the portal's sign-in service /inc/native-device-auth.php on 127.0.0.1: sessions by
 * cookie, CSRF, the account password, challenges, and a real SHA256withECDSA check of every
 * signature against the public key enrolled for the device. Every answer is JSON with ok.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PortalStub(private val origin: String) {
    class Session(val user: String?, val eligible: Boolean, val csrf: String = UUID.randomUUID().toString()) {
        /** The open challenge: operation, device id and value. */
        var challenge: Triple<String, String, String>? = null
    }
    class Device(val user: String, val key: PublicKey)
    private class Failure(val status: Int, message: String) : Exception(message)

    val passwords = ConcurrentHashMap<String, String>()
    val sessions = ConcurrentHashMap<String, Session>()
    val devices = ConcurrentHashMap<String, Device>()
    /** The actions in the order they arrived, for a run to show. */
    val actions: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = URI(origin).let { HttpServer.create(InetSocketAddress("127.0.0.1", it.port), 0) }

    init {
        server.createContext("/inc/native-device-auth.php") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Signs a user in as the portal's own login page would; returns the session cookie. */
    fun signIn(user: String, password: String, eligible: Boolean): String {
        passwords[user] = password
        return "sid=" + newSession(Session(user, eligible))
    }

    private fun newSession(session: Session) = UUID.randomUUID().toString().also { sessions[it] = session }

    private fun answer(exchange: HttpExchange) {
        val sid = exchange.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        val session = sid?.let { sessions[it] }
        var status = 200
        val reply = try {
            if (exchange.requestMethod == "GET") {
                if (exchange.requestURI.query != "action=status") throw Failure(400, "Unbekannte Aktion")
                actions.add("status")
                JSONObject().put("logged", session?.user != null).put("eligible", session?.eligible == true)
                    .put("csrf", if (session?.user != null) session.csrf else "")
            } else post(exchange, session)
        } catch (error: Failure) {
            status = error.status
            JSONObject().put("ok", false).put("error", error.message)
        }
        if (status == 200) reply.put("ok", true)
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun post(exchange: HttpExchange, session: Session?): JSONObject {
        if (exchange.requestHeaders.getFirst("Origin") != origin) throw Failure(403, "Ungültiger Origin")
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val action = body.getString("action")
        val device = body.getString("device")
        actions.add(action)
        fun loggedIn(): Session {
            if (session?.user == null) throw Failure(401, "Nicht angemeldet")
            if (exchange.requestHeaders.getFirst("X-Native-CSRF") != session.csrf) throw Failure(403, "CSRF-Token ungültig")
            return session
        }
        fun challenge(owner: Session, operation: String) =
            UUID.randomUUID().toString().also { owner.challenge = Triple(operation, device, it) }
        fun verify(operation: String, key: PublicKey) {
            val open = session?.challenge?.takeIf { it.first == operation && it.second == device }
                ?: throw Failure(400, "Keine offene Challenge")
            session.challenge = null
            val check = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key); update("meinetaz-native-v1|$operation|$device|${open.third}".toByteArray(Charsets.UTF_8))
            }
            if (!check.verify(Base64.getUrlDecoder().decode(body.getString("signature")))) throw Failure(403, "Signatur ungültig")
        }
        return when (action) {
            "begin_enroll" -> {
                val owner = loggedIn()
                if (!owner.eligible) throw Failure(403, "Nicht berechtigt")
                if (body.optString("password") != passwords[owner.user]) throw Failure(403, "Kontopasswort ungültig")
                JSONObject().put("challenge", challenge(owner, "enroll"))
            }
            "finish_enroll" -> {
                val owner = loggedIn()
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(body.getString("public_key"))))
                verify("enroll", key)
                devices[device] = Device(owner.user!!, key)
                JSONObject()
            }
            "begin_login" -> {
                if (!devices.containsKey(device)) throw Failure(404, "Gerät unbekannt")
                val anonymous = Session(null, false)
                val sid = newSession(anonymous)
                exchange.responseHeaders.add("Set-Cookie", "sid=$sid; Path=/")
                JSONObject().put("challenge", challenge(anonymous, "login"))
            }
            "finish_login" -> {
                val known = devices[device] ?: throw Failure(404, "Gerät unbekannt")
                verify("login", known.key)
                exchange.responseHeaders.add("Set-Cookie", "sid=${newSession(Session(known.user, true))}; Path=/")
                JSONObject()
            }
            "revoke" -> {
                val owner = loggedIn()
                if (devices[device]?.user.let { it != null && it != owner.user }) throw Failure(403, "Fremdes Gerät")
                devices.remove(device)
                JSONObject().put("revoked", true)
            }
            else -> throw Failure(400, "Unbekannte Aktion")
        }
    }
}
