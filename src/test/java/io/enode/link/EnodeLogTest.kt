/*
 * Runs LinkKit's log shipping against a local HTTPS MockWebServer and checks when queued log lines
 * are posted and which lines survive a failed post. The server uses a self-signed certificate, and
 * a socket factory that trusts it is set as the HttpsURLConnection default; tearDown restores the
 * previous factory and stops Koin. Kit helpers start the kit with a token pointing at the server
 * and move looper time forward with idleAll, so each timing step is exact.
 */
package io.enode.link

import com.calritra.electricity.AndroidHost
import io.enode.link.Kit.link
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidHost::class)
class EnodeLogTest {
    private val server = MockWebServer()
    /**
     * Saved before any test changes it, so tearDown can put it back.
     */
    private val factory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        stopKoin()
        HttpsURLConnection.setDefaultSSLSocketFactory(factory)
        server.shutdown()
    }

    @Test
    fun queuedLinesShipFiveSecondsAfterTheLastOrOnPauseAndStayUntilA204() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        // Replies in order: the first post is rejected, the next two are accepted.
        listOf(500, 204, 204).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        // The same state value is sent back as the Basic credential.
        val state = Kit.b64("u%40x@client:tok")
        val session = "New LinkKit session initiated -- UserId: u@x -- ClientId: client"

        val kit = Kit.start(Kit.token(api = "https://${server.hostName}:${server.port}", state = state))
        // At 4,900 ms nothing has been sent; the extra 100 ms reaches five seconds after the last
        // line, and the first post goes out.
        Kit.idleAll(4_900)
        assertEquals(0, server.requestCount)
        Kit.idleAll(100)
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /link/logs HTTP/1.1", first.requestLine)
        assertEquals("Basic $state", first.getHeader("Authorization"))
        assertEquals("application/json", first.getHeader("Content-Type"))
        val firstBody = first.body.readUtf8()
        // The body wraps the messages with a version and the platform, and the session line is
        // logged at INFO.
        assertTrue(firstBody, firstBody.startsWith("""{"version":"1.0.0","messages":[""") &&
            firstBody.endsWith("""],"platform":"android"}""") && firstBody.contains(""""msg":"$session","level":"INFO""""))

        Kit.idleAll(5_000)
        // After the 500, the lines stay queued and go out again five seconds later, along with a
        // line recording the rejection.
        val second = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(second, second.contains(session) && second.contains("rejected logs shipment with 500"))

        val web = kit.get().link()
        shadowOf(web).webViewClient.onPageFinished(web, "https://link.portal.vendor.example/next")
        // Pausing ships at once instead of waiting five seconds.
        kit.pause()
        Kit.idleAll()
        val third = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        // After the 204, the session line has been dropped, so only the newer page line remains.
        assertFalse(third, third.contains(session))
        assertTrue(third, third.contains("onPageFinished() -- URL: 'https://link.portal.vendor.example/next'"))
    }
}
