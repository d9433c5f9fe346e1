/*
 * Singleton function object that clears the postponed flag of any print order it is applied to.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

internal object ClearPostponedUpdater: (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        it.postponed = false
    }
}
