package com.dordevik.udp_packet_sender

import android.content.SharedPreferences

var settings: SharedPreferences? = null

var host = ""
var port = 1024
var packets = ""
/**
 * Receive timeout in milliseconds; Socket.udp sets it to zero after any reply.
 */
var waitTime = 5000
