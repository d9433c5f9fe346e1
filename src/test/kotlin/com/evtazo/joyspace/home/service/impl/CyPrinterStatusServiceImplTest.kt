/*
 * Checks how CyPrinterStatusServiceImpl maps a status word to an error code: a code matches only
 * when its group bit and its own bit are both set, and when several codes match, the one declared
 * first wins.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.CyPrinterErrorCode
import com.evtazo.joyspace.home.service.GROUP_SETTING
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class CyPrinterStatusServiceImplTest {

    private val service = CyPrinterStatusServiceImpl()

    @Test
    fun `the first code whose bits are all set wins`() {
        // paper jam (0x2) and paper error (0x8) in the setting group: paper jam is declared first
        val status = GROUP_SETTING or 0x0002 or 0x0008

        assertThat(service.getStatusErrorCode(status)).isEqualTo(CyPrinterErrorCode.SETTING_PAPER_JAM)
        // the code bit alone, without its group bit, matches nothing
        assertThat(service.getStatusErrorCode(0x0002)).isNull()
    }
}
