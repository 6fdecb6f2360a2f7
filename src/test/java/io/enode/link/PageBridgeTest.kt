/*
 * Checks the script traffic between LinkKit and its page: probing for the page's AndroidSDKInit
 * and running it, and the AndroidCallbackHandler calls that carry bridge answers. Scripts are read
 * through the Kit.Scripts shadow in the order they were evaluated.
 */
package io.enode.link

import com.calritra.electricity.AndroidHost
import io.enode.link.Kit.link
import io.enode.link.Kit.scripts
import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.ui.LinkKitWebViewClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidHost::class)
@Config(shadows = [Kit.Scripts::class])
class PageBridgeTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun aPageWithTheSdkInitIsInitialisedOnceAndBridgeCallsAnswerItsHandler() {
        val kit = Kit.start().get()
        val web = kit.link()
        val client = shadowOf(web).webViewClient

        // Each finished page is first probed for window.AndroidSDKInit.
        client.onPageFinished(web, "https://link.portal.vendor.example/s")
        assertEquals(listOf("typeof window['AndroidSDKInit'] === 'function'"), web.scripts())
        // Answering true runs the init and sets the platform fields. The next finished page is not
        // probed again, so only those two scripts follow the probe.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        client.onPageFinished(web, "https://link.portal.vendor.example/s/next")
        assertEquals(listOf("AndroidSDKInit();", "Object.assign(window._LINK_UI_SDK, {  os: \"android\"," +
            "  sdk_version: \"1.0.0\",  os_version: \"35\"});"), web.scripts().drop(1))

        Kit.hardwareOn()
        val bluetooth = shadowOf(web).getJavascriptInterface("AndroidBluetooth") as BluetoothInterface
        // A disconnect for an address that was never connected still resolves, while a null body
        // is rejected with a message.
        bluetooth.gattDisconnect("c1", """{"address":"00:11:22:AA:BB:CC"}""")
        bluetooth.gattConnect("c2", null)
        Kit.idle()
        // drop(3) skips the probe and the two init scripts.
        assertEquals(listOf("AndroidCallbackHandler(\"c1\",\"{}\");",
            "AndroidCallbackHandler(\"c2\", null, \"gattConnect() called without request body\");"),
            web.scripts().drop(3))
    }

    @Test
    fun aPageWithoutTheSdkInitIsLeftAlone() {
        val web = Kit.start().get().link()

        shadowOf(web).webViewClient.onPageFinished(web, "https://link.portal.vendor.example/s")
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")

        assertEquals(listOf("typeof window['AndroidSDKInit'] === 'function'"), web.scripts())
    }

    @Test
    fun resolveAndRejectEscapeBackslashesThenQuotes() {
        val web = Kit.start().get().link()
        val client = shadowOf(web).webViewClient as LinkKitWebViewClient

        // Backslashes are doubled first and quotes escaped after, so a\b becomes a\\b inside the
        // string literal. The other order would double the backslashes that were added for the
        // quotes.
        client.resolve("c", """{"name":"a\b"}""")
        client.reject("c", Exception("""say "x\y""""))
        Kit.idle()

        assertEquals(listOf("""AndroidCallbackHandler("c","{\"name\":\"a\\b\"}");""",
            """AndroidCallbackHandler("c", null, "say \"x\\y\"");"""), web.scripts())
    }

    @Test
    fun aRejectionWithLineBreaksStaysOneScriptLine() {
        Kit.hardwareOn()
        val web = Kit.start().get().link()
        (shadowOf(web).getJavascriptInterface("AndroidBluetooth") as BluetoothInterface)
            .gattConnect("c", "{address:E8:9F:6D:11:22:33}")
        Kit.idle()
        val answer = web.scripts().single()
        assertTrue(answer.startsWith("AndroidCallbackHandler(\"c\", null, \"") && "\\n" in answer && '\n' !in answer)
    }
}
