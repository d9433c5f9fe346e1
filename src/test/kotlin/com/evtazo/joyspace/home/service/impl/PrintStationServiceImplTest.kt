/*
 * Tests the key-signed login of PrintStationServiceImpl against a JDK HttpServer on a free local
 * port. serve registers a handler that records each login form and returns a fixed reply.
 * newService wires settings that point at that server, and storeKey writes a newly generated
 * private key where login reads it. One test checks the signature, the session id and the saved
 * sequence. The other checks that a DEVICE_DISABLE reply makes login fail and sets
 * systemService.initialized to false.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.config.oss.properties.OSSProperties
import com.evtazo.joyspace.home.dto.ResultCode
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.oss.IOssUploadService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.util.Base64
import javafx.application.Platform
import javafx.collections.ListChangeListener
import javafx.stage.Window
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Answers
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.springframework.context.ApplicationEventPublisher

// last: the DEVICE_DISABLE dialog ends with Platform.exit(), after which no JavaFX test can run in this JVM
@Order(Int.MAX_VALUE)
class PrintStationServiceImplTest {

    @TempDir
    lateinit var workingDir: File

    /**
     * Port 0 lets the OS choose a free port, which newService reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val logins = mutableListOf<Map<String, String>>()

    @AfterEach
    fun stopServer() = server.stop(0)

    /** Print server stand-in for loginWithKey: records each form and answers with [reply]. */
    private fun serve(reply: String) {
        server.createContext("/homeApi/v2/printStation/loginWithKey") { ex ->
            val body = ex.requestBody.readBytes().toString(StandardCharsets.UTF_8)
            // Splits the urlencoded body on "&" and each pair on its first "=", then decodes both
            // sides as UTF-8.
            logins += body.split("&").associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, StandardCharsets.UTF_8) to URLDecoder.decode(v, StandardCharsets.UTF_8)
            }
            val bytes = reply.toByteArray()
            // The declared length equals the reply's byte count, and closing the body ends the
            // response.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Started only after the context exists, so no request arrives before the handler.
        server.start()
    }

    private fun newService(): PrintStationServiceImpl {
        val settings = mock(SettingService::class.java)
        `when`(settings.serverUrl).thenReturn("http://localhost:${server.address.port}")
        `when`(settings.defaultServerUrl).thenReturn("http://localhost:${server.address.port}")
        `when`(settings.workingDir).thenReturn(workingDir.path)
        `when`(settings.printStationId).thenReturn(7)
        `when`(settings.uuid).thenReturn("uuid-7")
        // The stored sequence is 41; login must sign and save the next one, 42.
        `when`(settings.printStationLoginSequence).thenReturn(41)
        // getSettingService returns the settings above, getFileInWorkingDir resolves its arguments
        // under workingDir without creating anything, and other calls get defaults.
        val system = mock(SystemService::class.java) { inv ->
            when (inv.method.name) {
                "getSettingService" -> settings
                "getFileInWorkingDir" -> File(workingDir, inv.arguments.joinToString(File.separator))
                else -> Answers.RETURNS_DEFAULTS.answer(inv)
            }
        }
        return PrintStationServiceImpl().also {
            it.settingService = settings
            it.systemService = system
            it.eventPublisher = mock(ApplicationEventPublisher::class.java)
            it.ossProperties = OSSProperties()
            it.ossUploadService = mock(IOssUploadService::class.java)
        }
    }

    /** The station's key, stored where init leaves it; returns the public half. */
    private fun storeKey(service: PrintStationServiceImpl) = service.generateKeyPair().also {
        File(workingDir, "security").mkdirs()
        File(workingDir, "security/priv.key").writeBytes(it.private.encoded)
    }.public

    @Test
    fun `login signs station, uuid and next sequence with the stored key and keeps the session`() {
        serve("""{"result":0,"sessionId":"session-1","printerType":{"name":"CY"},"supportDoc":true}""")
        val service = newService()
        val publicKey = storeKey(service)

        assertThat(service.login()).isTrue()

        // Exactly one login request is expected.
        val form = logins.single()
        assertThat(form["printStationId"]).isEqualTo("7")
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        // The signed text must match exactly, including the separators and the sequence 42; the
        // signature is sent Base64-encoded in the "sign" field.
        verifier.update("printStationId: 7, uuid: uuid-7, sequence: 42".toByteArray())
        assertThat(verifier.verify(Base64.getDecoder().decode(form["sign"]))).isTrue()
        assertThat(service.sessionId).isEqualTo("session-1")
        // The new sequence is saved, so the next login would sign 43.
        assertThat(File(workingDir, "security/loginSeq.txt").readText()).isEqualTo("42")
    }

    @Test
    fun `a DEVICE_DISABLE answer sets initialized false`() {
        // the answer is shown in a JavaFX dialog first, so this needs a display (e.g. xvfb-run)
        assumeTrue(System.getenv("DISPLAY") != null, "no display for JavaFX")
        // The reply carries only the result code.
        serve("""{"result":${ResultCode.DEVICE_DISABLE.value}}""")
        val service = newService()
        storeKey(service)
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // toolkit already running
        }
        // close the error dialog as soon as it shows, as the user would
        Platform.runLater {
            // Each window added to the list is hidden in a later runLater, outside the list-change
            // callback, so login is not left waiting on the dialog.
            Window.getWindows().addListener(ListChangeListener { c ->
                while (c.next()) c.addedSubList.forEach { w -> Platform.runLater { w.hide() } }
            })
        }

        assertThat(service.login()).isFalse()

        // Mockito's timeout waits up to ten seconds for the initialized = false setter call, which
        // may come after login returns.
        verify(service.systemService, timeout(10_000)).initialized = false
    }
}
