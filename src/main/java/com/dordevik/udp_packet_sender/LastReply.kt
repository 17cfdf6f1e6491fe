/*
 * Holds the text of the most recent UDP reply received.
 */
package com.dordevik.udp_packet_sender

var lastReply = ""
