/*
 * Sends one UDP datagram to host and port and waits for a single reply. A reply is stored in
 * lastReply and returned, while timeouts and IO errors give null.
 */
package com.dordevik.udp_packet_sender

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

class Socket()
{
    fun udp (msg : String) : String?
    {
        val msgArray = msg.toByteArray()
        var result:String? = null
        var socket:DatagramSocket? = null
        try {
            // Created unbound so reuseAddress can be set before send binds it to an ephemeral
            // port.
            socket = DatagramSocket(null)
            socket.reuseAddress = true
            val address = InetAddress.getByName(host)
            val out = DatagramPacket(msgArray, msgArray.size, address, port)
            socket.send(out)
            socket.soTimeout = waitTime
            // Replies longer than 1024 bytes are cut to this size.
            val inBuf = ByteArray(1024)
            val `in` = DatagramPacket(inBuf, inBuf.size)
            try {
                socket.receive(`in`)
                lastReply = String(`in`.data, 0, `in`.length)
                result = lastReply
                // A timeout of 0 makes the next call's receive wait without limit.
                waitTime = 0
            } catch (e: SocketTimeoutException) {
                socket?.close()
            }
        }
        // An unresolvable host or a failed send also leaves the result null.
        catch (e: IOException) {
        }
        finally {
            socket?.close()
        }
        return result
    }
}
