/*
 * A parameterized test over six printer models. Each case builds one model's status service, lets
 * it run its tool from the launchers that installBin puts in a fresh temp working dir, and
 * serializes the parsed result. The JSON text must match exactly. Services carries the shared
 * settings, system mock and ObjectMapper into each case's lambda, so the cases differ only in the
 * service they build and the call they make.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.Arguments
import org.junit.jupiter.params.provider.MethodSource
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder

/**
 * Each printer model's status service runs its tool under <workingDir>\bin (the stand-ins, over the
 * stand-in printers: serial SN00000n by model, 700 prints left, none printed, ink 80,75,70,65 %, drum 90 %)
 * and parses that tool's own output format.
 */
class PrinterStatusServicesTest {

    @TempDir
    lateinit var workingDir: File

    /**
     * "{0}" names each run after the model label in its Arguments.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("models")
    fun `the status service of each printer model reads its tool's answer`(model: String, status: (Services) -> Any?, expected: String) {
        // @TempDir gives each run a new working dir, so the launchers are installed again for
        // every model.
        PrintProcessImplTest.installBin(workingDir)
        val settingService = mock(SettingService::class.java)
        `when`(settingService.workingDir).thenReturn(workingDir.path)
        val services = Services(settingService, mock(SystemService::class.java).also {
            `when`(it.settingService).thenReturn(settingService)
        }, Jackson2ObjectMapperBuilder.json().build())

        // Comparing exact strings means field order, field names and every value, zero counters
        // included, must match the expected JSON.
        assertThat(services.objectMapper.writeValueAsString(status(services))).isEqualTo(expected)
    }

    /**
     * Holds the collaborators each case's lambda copies into the service it builds.
     */
    class Services(val settingService: SettingService, val systemService: SystemService, val objectMapper: ObjectMapper)

    companion object {
        @JvmStatic
        fun models(): List<Arguments> = listOf(
            Arguments.of("CY (one JSON line)", { s: Services ->
                CyPrinterStatusWithParamServiceImpl().apply {
                    // Only the CY service also gets systemService; the other services are given
                    // just settings and the ObjectMapper.
                    settingService = s.settingService; systemService = s.systemService; objectMapper = s.objectMapper
                }.getCyPrinterStatInfo("CY")
            }, """{"portNum":1,"serialNo":"SN000001","mediaCounter":700,"status":0}"""),
            Arguments.of("JS-C617 (JSON to the end)", { s: Services ->
                JoySpaceJSC617StatusServiceImpl().apply { settingService = s.settingService; objectMapper = s.objectMapper }
                    .getJSC617Status()
            }, """{"portNum":1,"serialNo":"SN000002","mediaCounter":0,"status":0}"""),
            Arguments.of("JoySpace U826 (U826_S)", { s: Services ->
                JoySpaceU826StatusServiceImpl().apply { settingService = s.settingService; objectMapper = s.objectMapper }
                    .getU826Status("JoySpace U826")
            }, """{"remain":"700","serial":"SN000003","printCount":0,"cutterCount":0,"log":"ok","status":"ready"}"""),
            Arguments.of("Canon iB4100 series (lower-cased line)", { s: Services ->
                Canon4180PrinterStatusServiceImpl().apply { settingService = s.settingService; objectMapper = s.objectMapper }
                    .getPrinterStatInfo("Canon iB4100 series", "Canon iB4100 series")
            }, """{"summary":0,"printstate":0,"black":80,"blackinkState":0,"cyan":75,"cyaninkstate":0,"magenta":70,""" +
                    """"magentainkstate":0,"yellow":65,"yellowinkstate":0,"log":"ok"}"""),
            Arguments.of("EPSON WF-C5290 Series (whole output)", { s: Services ->
                EPSON_WF_C5290PrinterStatusServiceImpl().apply { settingService = s.settingService; objectMapper = s.objectMapper }
                    .getPrinterStatInfo("EPSON WF-C5290 Series", "EPSON WF-C5290 Series")
            }, """{"statusCode":"0","errorCode":"0","inkRemainTime":"","black":80,"cyan":75,"magenta":70,"yellow":65,"log":"ok"}"""),
            Arguments.of("Brother HL-L8260CDN series (KEY = value lines, toner and drum blocks)", { s: Services ->
                BrotherSdkServiceImpl().apply { settingService = s.settingService; objectMapper = s.objectMapper }.let {
                    // Both Brother calls are wrapped in one list, so the expected JSON is an array
                    // of the two results in call order.
                    listOf(it.getBrotherPrinterStatus("Brother HL-L8260CDN series"), it.getBrotherColorStatus("Brother HL-L8260CDN series"))
                }
            }, """[{"code":"10001","display":"ready","online":true},""" +
                    """{"black":80,"cyan":75,"magenta":70,"yellow":65,"expectedDrumLife":90}]"""),
        )
    }
}
