package com.evtazo.joyspace.home.service.camera.base.impl

import com.evtazo.joyspace.home.service.SettingService
import com.fasterxml.jackson.databind.ObjectMapper
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.springframework.test.util.ReflectionTestUtils
import stubs.server.PrintServerStandIn
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread

class LicenseServiceImplTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `the licence server refuses the code and the login, and no licence is written`() {
        val data = File(dir, "server").toPath()
        val savedProps = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
                .associateWith { System.getProperty(it) }
        val savedSelector = ProxySelector.getDefault()
        PrintServerStandIn(data, 0, 0, null, "admin", "admin").use { server ->
            val tunnel = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            try {
                // trust the stand-in's certificate, and reach the licence host through a proxy that tunnels it to the
                // stand-in's HTTPS port (the start command maps the name in a hosts file instead); both must be set
                // before LicenseServiceImpl builds its client
                PrintServerStandIn.trustInThisJvm(data)
                val connects = tunnelTo(tunnel, URI(server.httpsUrl()).port)
                ProxySelector.setDefault(object : ProxySelector() {
                    // Only the licence host is proxied; every other URI goes to the saved
                    // selector, so other connections in the JVM are unaffected.
                    override fun select(uri: URI): List<Proxy> = if (uri.host == PrintServerStandIn.LICENCE_HOST)
                        listOf(Proxy(Proxy.Type.HTTP, tunnel.localSocketAddress)) else savedSelector.select(uri)

                    // Connection failures are left for the client itself to report.
                    override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) = Unit
                })
                val settings = mock(SettingService::class.java)
                // Any licence would be written under this working dir, which the last checks
                // inspect.
                `when`(settings.workingDir).thenReturn(File(dir, "wd").path)
                val licence = LicenseServiceImpl()
                // The field names must match the service's private fields, since they are set by
                // reflection.
                ReflectionTestUtils.setField(licence, "settingsService", settings)
                ReflectionTestUtils.setField(licence, "objectMapper", ObjectMapper())

                // Both calls report a refusal as false rather than by throwing.
                assertThat(licence.sendSmsCode("13800138000")).isFalse()
                assertThat(licence.verifyLogin("13800138000", "123456", "Test", 1)).isFalse()

                // the refusals came from the licence server (not from a failed connection)
                assertThat(connects).isNotEmpty.allMatch { it.startsWith("CONNECT ${PrintServerStandIn.LICENCE_HOST}:443 ") }
                // Each endpoint saw exactly one call, so a refusal leads to no retry.
                assertThat(server.calls("/homeApi/sendPhoneCode")).hasSize(1)
                assertThat(server.calls("/homeApi/checkCode")).hasSize(1)
                assertThat(File(dir, "wd/Security/localLicense.key")).doesNotExist()
                assertThat(licence.isLicenseVaild()).isFalse()
            } finally {
                // Closing the listener makes the blocked accept throw, which ends the proxy's
                // accept loop.
                tunnel.close()
                ProxySelector.setDefault(savedSelector)
                savedProps.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            }
        }
    }

    /** An HTTP proxy that answers every CONNECT by tunnelling to 127.0.0.1:port; returns the CONNECT lines it got. */
    private fun tunnelTo(tunnel: ServerSocket, port: Int): MutableList<String> {
        val connects = mutableListOf<String>()
        thread(isDaemon = true) {
            while (true) {
                // accept blocks until a client comes; once the socket is closed it throws, and the
                // loop breaks.
                val client = try { tunnel.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) {
                    client.use {
                        val input = client.getInputStream()
                        val head = StringBuilder()
                        // Reads one byte at a time up to the blank line that ends the request
                        // head. End of stream before that ends this connection's thread without a
                        // reply, and use closes the socket.
                        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return@thread)
                        // Each connection runs on its own thread, so adding to the list is
                        // synchronised.
                        synchronized(connects) { connects += head.lineSequence().first() }
                        // After the 200 reply the socket carries raw TLS bytes, which are relayed
                        // unchanged in both directions.
                        client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                        Socket("127.0.0.1", port).use { target ->
                            thread(isDaemon = true) {
                                try { input.copyTo(target.getOutputStream()) } catch (_: IOException) {}
                            }
                            try { target.getInputStream().copyTo(client.getOutputStream()) } catch (_: IOException) {}
                        }
                    }
                }
            }
        }
        return connects
    }
}
