/*
 * Drives HomeInitController's dialog steps against a local HTTP server from PrintServerStandIn and
 * checks the requests that server records. Each test sets the controller's fields, text inputs and
 * mocked services through ReflectionTestUtils. runInDialog then calls a step method by name on the
 * JavaFX thread inside a fresh DialogPane and blocks until it returns. The first test covers the
 * credentials step, getInitInfo. The second covers submit(true), which writes the private half of
 * an RSA key pair and a login sequence under the working directory and sends the public half to
 * initHome.
 */
package com.evtazo.joyspace.home.ui

import com.evtazo.joyspace.home.component.InputBox
import com.evtazo.joyspace.home.service.AdSetService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.impl.PrintStationServiceImpl
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.PasswordField
import javafx.scene.control.TabPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.stage.Stage
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.springframework.test.util.ReflectionTestUtils
import stubs.server.PrintServerStandIn

class HomeInitControllerTest {

    /**
     * JUnit injects a new temporary directory for each test; the server data and the working
     * directory both live beneath it.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Called at the start of each test instead of once per class, so a missing DISPLAY skips just
     * that test before any FX work starts.
     */
    private fun startFx() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display for JavaFX")
        try {
            // Throws IllegalStateException when the toolkit is already up, as it is from the
            // second test on.
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // toolkit already running
        }
    }

    /** The manager's name, password and station id as typed into the dialog's first step. */
    private fun typedIn() = mapOf(
        "userNameInputBox" to InputBox<TextField>().apply { contentNode = TextField("admin") },
        "userPasswordField" to PasswordField().apply { text = "admin" },
        "printStationIdInputBox" to InputBox<TextField>().apply { contentNode = TextField("9001") }
    )

    /** Runs one step of the controller on the FX thread, in a dialog pane in its own window. */
    private fun runInDialog(controller: HomeInitController, method: String, vararg args: Any, buttons: List<ButtonType> = listOf()) {
        // Carries the step's return value, or null, back to the test thread, so the test waits for
        // the step to finish.
        val done = CompletableFuture<Any?>()
        Platform.runLater {
            val pane = DialogPane().apply { buttonTypes.addAll(buttons) }
            // Gives the pane a scene and a window, as a shown dialog would have; the stage itself
            // is never shown.
            Stage().scene = Scene(pane)
            // The pane is replaced on every call, so the controller sees exactly the buttons
            // passed in, NEXT for the credentials step.
            ReflectionTestUtils.setField(controller, "dialogPane", pane)
            // If the step throws, the exception escapes runLater and done is never completed, so
            // the get below fails with a TimeoutException after 60 seconds.
            done.complete(ReflectionTestUtils.invokeMethod(controller, method, *args))
        }
        done.get(60, TimeUnit.SECONDS)
    }

    @Test
    fun `the manager's name and password go to getHomeInitInfo in the form, not in the address`() {
        startFx()
        // The last two arguments match the name and password that typedIn puts into the dialog.
        PrintServerStandIn(File(dir, "server").toPath(), 0, -1, null, "admin", "admin").use { server ->
            val settings = mock(SettingService::class.java)
            `when`(settings.serverUrl).thenReturn(server.httpUrl())
            val settingsController = mock(SettingsController::class.java)
            val controller = HomeInitController()
            (typedIn() + mapOf("settingService" to settings, "settingsController" to settingsController,
                "onlineBoxWrapper" to HBox(), "onOfflineBoxWrapper" to HBox(), "agreementBoxWrapper" to HBox(), "step2Box" to VBox(TabPane()))
            ).forEach { (name, value) -> ReflectionTestUtils.setField(controller, name, value) }

            // the first step of the dialog
            runInDialog(controller, "getInitInfo", buttons = listOf(ButtonType.NEXT))

            // Each recorded call holds the method, the full path and the form body; exactly one
            // call, with no query string on the path, shows that the credentials travel only in
            // the body.
            assertThat(server.calls("/printStation/getHomeInitInfo")).containsExactly(
                "POST /homeApi/v2/printStation/getHomeInitInfo username=admin&password=admin&printStationId=9001")
            // the server's answer took the dialog to the settings step
            verify(settingsController).loadSettings(9001)
        }
    }

    @Test
    fun `online init gives initHome the public key and keeps the private key in security`() {
        startFx()
        PrintServerStandIn(File(dir, "server").toPath(), 0, -1, null, "admin", "admin").use { server ->
            val wd = File(dir, "wd")
            // Both the settings' workingDir and the settings controller's workingDirInput point at
            // wd, so the key files land there whichever one the controller reads.
            val settings = mock(SettingService::class.java)
            `when`(settings.serverUrl).thenReturn(server.httpUrl())
            `when`(settings.uuid).thenReturn("uuid-9001")
            `when`(settings.workingDir).thenReturn(wd.path)
            val settingsController = mock(SettingsController::class.java)
            `when`(settingsController.workingDirInput).thenReturn(wd.path)
            val system = mock(SystemService::class.java)
            // PrintStationServiceImpl and ObjectMapper are real instances here, while the other
            // services are mocks.
            val controller = HomeInitController()
            (typedIn() + mapOf("systemService" to system, "objectMapper" to ObjectMapper(), "printStationService" to PrintStationServiceImpl(),
                "adSetService" to mock(AdSetService::class.java), "settingService" to settings, "settingsController" to settingsController)
            ).forEach { (name, value) -> ReflectionTestUtils.setField(controller, name, value) }

            // the "complete" step of the dialog
            runInDialog(controller, "submit", true)

            // A CRT private key carries its public exponent, so the public key is rebuilt from
            // modulus and exponent, and its X.509 encoding, in Base64, must appear in the single
            // initHome body.
            val key = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(File(wd, "security/priv.key").readBytes())) as RSAPrivateCrtKey
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent))
            assertThat(server.calls("/printStation/initHome")).singleElement().asString()
                .contains("\"printStationId\":9001", Base64.getEncoder().encodeToString(publicKey.encoded))
            // The login sequence file holds 0 right after initialization.
            assertThat(File(wd, "security/loginSeq.txt")).hasContent("0")
            // Kotlin's property syntax here verifies that setInitialized(true) was called on the
            // system service.
            verify(system).initialized = true
        }
    }
}
