/*
 * An activity that takes a remote host, a port and a text payload, checks them, stores them in
 * shared preferences and passes the payload to Socket().udp on a coroutine. It then appends the
 * reply and the elapsed time to a scrolling log. The top-level host, port, packet and waitTime
 * variables hold the current values. onCreate fills them from preferences and puts them into the
 * fields, sendPacket overwrites them from the fields before launching, and onDestroy writes the
 * field contents back to preferences. The send button and fields stay disabled from launch until
 * the reply is posted on the main looper, so another send cannot start before the result is shown.
 */
package com.dordevik.udp_packet_sender

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Assigned in onCreate and dereferenced with !! in sendPacket and onDestroy, so those calls depend
 * on onCreate having run first.
 */
var settings: SharedPreferences? = null
/**
 * Read from the "waitTime" key in onCreate and set to 5000 before each send; no code here writes
 * it back to preferences.
 */
var waitTime = 5000
var host: String = ""
var port: Int = 1024
var packet: String = ""

class MainActivity : AppCompatActivity() {

    /**
     * lateinit, so reading it before the findViewById in onCreate throws.
     */
    lateinit var mAdView: AdView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // load Ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        // Allows network requests on UI thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        // read settings
        settings = getSharedPreferences("com.dordevik.udp_packet_sender", MODE_PRIVATE)
        // getString is typed nullable, so the elvis keeps host a non-null String; the default
        // applies only when the key is absent.
        host = settings!!.getString("remoteHost", "192.168.1.10") ?: ""
        port = settings!!.getInt("port", 1024)
        packet = settings!!.getString("packet", "Hello UDP!") ?: ""
        waitTime = settings!!.getInt("waitTime", 5000)
        // set saved settings
        findViewById<EditText>(R.id.editTextServer).setText(host)
        // The Int is shown as text, e.g. 1024 becomes "1024", and is parsed back from the field
        // text in sendPacket and onDestroy.
        findViewById<EditText>(R.id.editTextPort).setText(port.toString())
        findViewById<EditText>(R.id.editTextPacket).setText(packet)
        // highlight server field background while focused
        findViewById<EditText>(R.id.editTextServer).onFocusChangeListener =
            OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Each of the three listeners switches only its own field between the focused
                    // and normal rounded drawables.
                    findViewById<EditText>(R.id.editTextServer).setBackgroundResource(R.drawable.rounded_corner_focus)
                } else {
                    findViewById<EditText>(R.id.editTextServer).setBackgroundResource(R.drawable.rounded_corner)
                }
            }
        // highlight port field background while focused
        findViewById<EditText>(R.id.editTextPort).onFocusChangeListener =
            OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    findViewById<EditText>(R.id.editTextPort).setBackgroundResource(R.drawable.rounded_corner_focus)
                } else {
                    findViewById<EditText>(R.id.editTextPort).setBackgroundResource(R.drawable.rounded_corner)
                }
            }
        // highlight packet field background while focused
        findViewById<EditText>(R.id.editTextPacket).onFocusChangeListener =
            OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    findViewById<EditText>(R.id.editTextPacket).setBackgroundResource(R.drawable.rounded_corner_focus)
                } else {
                    findViewById<EditText>(R.id.editTextPacket).setBackgroundResource(R.drawable.rounded_corner)
                }
            }
    }
    // check for network connectivity
    private fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, and the check below turns that case
        // into false.
        val netInfo = connectivityManager.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }
    // to show keyboard when users click on an EditText to input data
    private fun showKeyboard(view: View) {
        // Focus is requested first so the input method has a target view to show for.
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
    // to hide keyboard when not required
    private fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        // Flag 0 hides the keyboard however it was shown; sendPacket passes the send button, whose
        // window token matches the fields.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
    // This is bound to send packet button
    fun sendPacket(@Suppress("UNUSED_PARAMETER") v: View) {
        //Phone vibration
        val vibe = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // A 5 ms buzz comes before any check, so every press gets feedback even when the send is
        // refused.
        vibe.vibrate(5)
        // First check connectivity
        if (!isOnline(this)) {
            // Returns before any field is touched, so an offline press leaves the fields and
            // preferences unchanged.
            Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            return
        }
        // if server field is empty
        if (findViewById<EditText>(R.id.editTextServer).text.toString().trim() == "") {
            // The trimmed text is checked, so a host of only spaces counts as empty.
            Toast.makeText(applicationContext, "fill remote host", Toast.LENGTH_SHORT).show()
            findViewById<EditText>(R.id.editTextServer).requestFocus()
            showKeyboard(findViewById<EditText>(R.id.editTextServer))
            return
        }
        //remove white space from left and right of server
        findViewById<EditText>(R.id.editTextServer).setText(findViewById<EditText>(R.id.editTextServer).text.toString()
            .trim())
        // if port field is empty or out of range
        if (findViewById<EditText>(R.id.editTextPort).text.toString().trim() == ""
            || (findViewById<EditText>(R.id.editTextPort).text.toString().trim()
                .toIntOrNull() ?: 0) < 1 || (findViewById<EditText>(R.id.editTextPort).text.toString().trim()
                .toIntOrNull() ?: 0) > 65535) {
            // A non-number becomes 0 through toIntOrNull, so "abc", "0" and "70000" all fail the
            // 1..65535 range, while " 8080 " trims to 8080 and passes.
            Toast.makeText(applicationContext, "fill remote port 1 to 65535", Toast.LENGTH_SHORT)
                .show()
            // Focus and the keyboard move to the field that failed, so the user can correct it at
            // once.
            findViewById<EditText>(R.id.editTextPort).requestFocus()
            showKeyboard(findViewById<EditText>(R.id.editTextPort))
            return
        }
        //remove white space from left and right of port
        findViewById<EditText>(R.id.editTextPort).setText(
            findViewById<EditText>(R.id.editTextPort).text.toString().trim())

        // if packet field is empty
        if (findViewById<EditText>(R.id.editTextPacket).text.toString().trim() == "") {
            // Only an all-blank packet is refused; inner spaces are kept after the trim below.
            Toast.makeText(applicationContext, "fill packet to send", Toast.LENGTH_SHORT).show()
            findViewById<EditText>(R.id.editTextPacket).requestFocus()
            showKeyboard(findViewById<EditText>(R.id.editTextPacket))
            return
        }
        //remove white space from left and right of packet
        findViewById<EditText>(R.id.editTextPacket).setText(findViewById<EditText>(R.id.editTextPacket)
            .text
            .toString()
            .trim())

        // hide keyboard
        hideKeyboard(findViewById<Button>(R.id.buttonSend))

        // The fields now hold trimmed text, and the range check already showed the port parses, so
        // toInt here cannot throw.
        host = findViewById<EditText>(R.id.editTextServer).text.toString().trim()
        port = findViewById<EditText>(R.id.editTextPort).text.toString().toInt()
        packet = findViewById<EditText>(R.id.editTextPacket).text.toString().trim()
        // save new setting
        val settingsEditor = settings!!.edit()
        // Only the checked, trimmed values are saved here, whereas onDestroy saves whatever the
        // fields hold.
        settingsEditor.putString("remoteHost", host).apply()
        settingsEditor.putString("packet", packet).apply()
        settingsEditor.putInt("port", port).apply()

        // disable sendbutton and all editboxes
        findViewById<Button>(R.id.buttonSend).isEnabled = false
        // Disabling the fields as well as the button keeps the saved values matching what is being
        // sent until the reply arrives.
        findViewById<EditText>(R.id.editTextServer).isEnabled = false
        findViewById<EditText>(R.id.editTextPort).isEnabled = false
        findViewById<EditText>(R.id.editTextPacket).isEnabled = false
        // start sending packet
        waitTime = 5000
        // Wall-clock start taken before launch; the posted block subtracts it, so the shown time
        // covers Socket().udp plus coroutine and handler scheduling, e.g. start 1000 and post at
        // 1042 gives 42.
        val startTime = System.currentTimeMillis()

        // host, port and packet are all assigned above before the coroutine starts; packet is
        // also passed in directly.
        GlobalScope.launch {
            // resp may be null; the UI block below prints "No Response" in that case.
            val resp = Socket().udp(packet)
            // show the response with its round-trip time on the UI thread
            Handler(Looper.getMainLooper()).post {
                // The builder copies the existing log with its spans, so earlier entries keep
                // their colours. It then appends one line: "Received( " and " ms): " in bold
                // grey-green, the elapsed time in bold orange and the reply in black.
                val builder = SpannableStringBuilder()
                builder.append(findViewById<TextView>(R.id.textViewReceived).text)
                var style: CharacterStyle = StyleSpan(Typeface.BOLD)
                // start marks where each piece begins, so each span covers only the text just
                // appended. INCLUSIVE_EXCLUSIVE keeps the span off text appended after its end, so
                // the next piece starts unstyled.
                var start = builder.length
                builder.append("Received( ")
                builder.setSpan(ForegroundColorSpan(Color.rgb(90, 135, 128)), start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(style, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                style = StyleSpan(Typeface.BOLD)
                start = builder.length
                builder.append((System.currentTimeMillis() - startTime).toString())
                builder.setSpan(ForegroundColorSpan(Color.rgb(221, 111, 0)), start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(style, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                style = StyleSpan(Typeface.BOLD)
                start = builder.length
                builder.append(" ms): ")
                builder.setSpan(ForegroundColorSpan(Color.rgb(90, 135, 128)), start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(style, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                start = builder.length
                builder.append(resp ?: "No Response")
                builder.setSpan(ForegroundColorSpan(Color.BLACK), start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                // The newline is appended after the black span's end, so it takes no colour.
                builder.append("\n")
                findViewById<TextView>(R.id.textViewReceived).text = builder
                // Scrolling to the bottom keeps the newest line in view.
                findViewById<ScrollView>(R.id.mScrollView).fullScroll(ScrollView.FOCUS_DOWN)
                // The controls come back only here, after a result, null or not, has been shown.
                findViewById<Button>(R.id.buttonSend).isEnabled = true
                findViewById<EditText>(R.id.editTextServer).isEnabled = true
                findViewById<EditText>(R.id.editTextPort).isEnabled = true
                findViewById<EditText>(R.id.editTextPacket).isEnabled = true
            }
        }
    }

    // clears messages
    fun cls(@Suppress("UNUSED_PARAMETER")v: View) {
        //Phones vibrates little bit
        val vibe = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vibe.vibrate(5)

        // Setting plain text drops every span along with the old entries.
        findViewById<TextView> (R.id.textViewReceived).text = ""
        findViewById<ScrollView>(R.id.mScrollView).fullScroll(ScrollView.FOCUS_DOWN)
    }

    // save settings on activity destroy
    override fun onDestroy() {
        val settingsEditor = settings!!.edit()
        if (findViewById<EditText>(R.id.editTextServer).text.toString().trim() == "") {
            settingsEditor.remove("remoteHost").apply()
        } else {
            host = findViewById<EditText>(R.id.editTextServer).text.toString().trim()
            settingsEditor.putString("remoteHost", host).apply()
        }
        if (findViewById<EditText>(R.id.editTextPort).text.toString().trim() == "") {
            settingsEditor.remove("port").apply()
        } else {
            // A port that does not parse keeps the previous value; no 1..65535 check applies here,
            // so e.g. 0 or 70000 is saved as typed.
            port = findViewById<EditText>(R.id.editTextPort).text.toString().trim().toIntOrNull() ?: port
            settingsEditor.putInt("port", port).apply()
        }
        if (findViewById<EditText>(R.id.editTextPacket).text.toString().trim() == "") {
            settingsEditor.remove("packet").apply()
        } else {
            packet = findViewById<EditText>(R.id.editTextPacket).text.toString().trim()
            settingsEditor.putString("packet", packet).apply()
        }
        // Called after saving, while the views can still be read.
        super.onDestroy()
    }
}
