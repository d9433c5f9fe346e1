/*
 * Checks that a print station id set on SettingServicePreferenceImpl is kept in java.util.prefs,
 * so a new instance reads it back through SettingService, and that setting it clears the
 * PrintStationService session.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.mockito.Mockito
import java.util.prefs.Preferences

class SettingServicePreferenceImplTest {

    @Test
    fun `a station id written through the impl is read back through the interface`() {
        // the impl keeps its keys in the user node of SettingService's package (under the build dir in tests)
        Preferences.userNodeForPackage(SettingService::class.java).remove("print_station_id")
        // Without the removal, a value left by an earlier run could already be 4711, and the write
        // below would then not be a change from 0.
        val impl = SettingServicePreferenceImpl()
        impl.printStationService = Mockito.mock(PrintStationService::class.java)

        impl.printStationId = 4711
        // a second instance reads the stored value, not a field of the first
        val settings: SettingService = SettingServicePreferenceImpl()

        assertThat(settings.printStationId).isEqualTo(4711)
        // the id changed from the default 0, so the old session is dropped
        Mockito.verify(impl.printStationService).clearSessionId()
    }
}
