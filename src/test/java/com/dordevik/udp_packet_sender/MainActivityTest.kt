/*
 * Robolectric tests that drive MainActivity through its views: they type into the server, port and
 * packet fields, click Send, then read the toast, the received log and the shared preferences.
 * Network tests talk to a loopback peer socket that either echoes or stays silent. Sending
 * finishes off the main thread, so awaitReply polls until Send is enabled again and idles the main
 * looper so posted UI updates run. The last two tests set the top-level host, port and waitTime
 * themselves, because those values are shared by every test, and then call Socket().udp directly.
 */
package com.dordevik.udp_packet_sender

import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Vibrator
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume; JUnit makes a new instance for each test, so every
     * test gets a fresh activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val fields = listOf(R.id.editTextServer, R.id.editTextPort, R.id.editTextPacket)
    private val sendButton get() = activity.findViewById<Button>(R.id.buttonSend)

    private fun text(id: Int, on: MainActivity = activity) = on.findViewById<TextView>(id).text.toString()
    /**
     * Mode 0 is Context.MODE_PRIVATE; the file name is the one the assertions expect the activity
     * to write.
     */
    private fun prefs() = activity.getSharedPreferences("com.dordevik.udp_packet_sender", 0)

    /** A UDP socket on 127.0.0.1 that echoes what it gets, or stays silent. */
    private fun peer(echo: Boolean) = DatagramSocket(0, InetAddress.getLoopbackAddress()).also { socket ->
        if (echo) thread(isDaemon = true) {
            // The 2048-byte buffer exceeds the 1500-byte packet in the udp test, so the echo
            // returns it whole.
            val packet = DatagramPacket(ByteArray(2048), 2048)
            // receive shrinks packet.length to the datagram size, so it is reset each round or a
            // longer later datagram would be cut; runCatching ends the loop quietly once use()
            // closes the socket.
            runCatching { while (true) { socket.receive(packet); socket.send(packet); packet.length = 2048 } }
        }
    }

    /** Types the server, port and packet fields. */
    private fun type(vararg values: String) =
        fields.zip(values).forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }

    /** Types the three fields, clicks Send and returns the latest toast. */
    private fun send(server: String, port: String, packet: String): String? {
        type(server, port, packet)
        sendButton.performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * At most 400 rounds of 25 ms, about 10 s; once Send is enabled the remaining rounds do
     * nothing.
     */
    private fun awaitReply() = repeat(400) {
        if (!sendButton.isEnabled) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun launcherOpensScreenWithDefaults() {
        // The !! makes the test fail if the manifest declares no launcher entry.
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(listOf("192.168.1.10", "1024", "Hello UDP!"), fields.map { text(it) })
    }

    @Test
    fun focusedFieldIsHighlighted() {
        for (focused in fields) {
            activity.findViewById<EditText>(focused).requestFocus()
            for (id in fields) {
                val expected = if (id == focused) R.drawable.rounded_corner_focus else R.drawable.rounded_corner
                assertEquals(expected, shadowOf(activity.findViewById<EditText>(id).background).createdFromResId)
            }
        }
    }

    @Test
    fun sendLogsEachReplyAndSavesTrimmedFields() {
        peer(echo = true).use { echo ->
            repeat(2) { send(" 127.0.0.1 ", echo.localPort.toString(), " ping "); awaitReply() }
            // The port is stored as an Int, not as the typed string.
            assertEquals(echo.localPort, prefs().getInt("port", 0))
        }
        val log = activity.findViewById<TextView>(R.id.textViewReceived).text as Spanned
        // Each log line ends in a newline, so lines() yields a trailing empty element, which is
        // dropped.
        val lines = log.toString().lines().dropLast(1)
        assertEquals(2, lines.size)
        lines.forEach { assertTrue(it, Regex("""Received\( \d+ ms\): ping""").matches(it)) }
        val msStart = "Received( ".length
        // Offset 10 is the first digit of the time, e.g. "Received( 3 ms)"; that digit must carry
        // the orange colour span.
        assertTrue(log.getSpans(msStart, msStart + 1, ForegroundColorSpan::class.java).any { it.foregroundColor == Color.rgb(221, 111, 0) })
        assertEquals(listOf("127.0.0.1", "ping"), listOf(prefs().getString("remoteHost", ""), prefs().getString("packet", "")))
        assertEquals("ping", text(R.id.editTextPacket))
    }

    @Test
    fun silentPeerLogsNoResponseAndEnablesControlsAgain() {
        peer(echo = false).use { silent ->
            send("127.0.0.1", silent.localPort.toString(), "ping")
            // While a reply is awaited, Send and all three fields are disabled.
            assertFalse(sendButton.isEnabled || fields.any { activity.findViewById<EditText>(it).isEnabled })
            awaitReply()
        }
        // A host that cannot be resolved is logged the same way.
        send("[::1", "7", "ping"); awaitReply()
        assertTrue(Regex("""(Received\( \d+ ms\): No Response\n){2}""").matches(text(R.id.textViewReceived)))
        assertTrue(sendButton.isEnabled && fields.all { activity.findViewById<EditText>(it).isEnabled })
    }

    @Test
    fun sendRejectsMissingInputWithToastAndFocus() {
        // Empty, 0, 65536 and 99999999999 all give the same message; the last one is beyond Int
        // range.
        val port = "fill remote port 1 to 65535"
        listOf(
            Triple(listOf(" ", "7", "x"), "fill remote host", R.id.editTextServer),
            Triple(listOf("h", "", "x"), port, R.id.editTextPort),
            Triple(listOf("h", "0", "x"), port, R.id.editTextPort),
            Triple(listOf("h", "65536", "x"), port, R.id.editTextPort),
            Triple(listOf("h", "99999999999", "x"), port, R.id.editTextPort),
            Triple(listOf("h", " 7 ", " "), "fill packet to send", R.id.editTextPacket),
        ).forEach { (input, toast, focused) ->
            assertTrue(sendButton.requestFocus())
            // Focus is first put on Send, so only the activity can move it to the field that is
            // checked.
            assertEquals(toast, send(input[0], input[1], input[2]))
            assertTrue(activity.findViewById<EditText>(focused).isFocused)
        }
        // With no active network, Send stops before sending, so the button stays enabled.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("No Internet Connection", send("127.0.0.1", "7", "x"))
        assertTrue(sendButton.isEnabled)
    }

    @Test
    fun clearEmptiesLog() {
        activity.findViewById<TextView>(R.id.textViewReceived).text = "Received( 1 ms): old\n"
        // Clear is found by its text, and single() requires exactly one match.
        val clear = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Clear", View.FIND_VIEWS_WITH_TEXT) }
        clear.single().performClick()
        assertEquals("", text(R.id.textViewReceived))
        // Clearing also vibrates for 5 ms.
        assertEquals(5L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun destroyKeepsTrimmedFieldsForNextStart() {
        type(" 127.0.0.1 ", "2000", " hi ")
        // Destroying saves the trimmed fields, and the next activity restores them.
        controller.pause().stop().destroy()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("127.0.0.1", "2000", "hi"), fields.map { text(it, next) })
    }

    @Test
    fun destroyRemovesEmptyFields() {
        // commit() writes synchronously, so the keys exist before the activity is destroyed.
        prefs().edit().putString("remoteHost", "h").putInt("port", 7).putString("packet", "p").commit()
        type(" ", " ", " ")
        controller.pause().stop().destroy()
        // Blank fields remove their keys instead of storing empty values.
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun udpReturnsReplyCutTo1024BytesAndClearsWaitTime() {
        peer(echo = true).use { echo ->
            host = "127.0.0.1"; port = echo.localPort; waitTime = 2000
            // 1500 bytes go out and only the first 1024 come back from udp.
            assertEquals("x".repeat(1024), Socket().udp("x".repeat(1500)))
        }
        assertEquals("x".repeat(1024), lastReply)
        // A successful reply resets waitTime to 0.
        assertEquals(0, waitTime)
    }

    @Test
    fun udpReturnsNullWhenNoReplyInWaitTime() {
        peer(echo = false).use { silent ->
            host = "127.0.0.1"; port = silent.localPort; waitTime = 200; lastReply = "before"
            // With no reply within the 200 ms waitTime, udp returns null.
            assertNull(Socket().udp("ping"))
        }
        assertEquals("before", lastReply)
    }
}
