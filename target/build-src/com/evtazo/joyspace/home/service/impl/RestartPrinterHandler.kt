package com.evtazo.joyspace.home.service.impl

import javafx.event.ActionEvent
import javafx.event.EventHandler

internal object RestartPrinterHandler : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent?) {
        AdSetServiceImpl.log.info("User choose to restart printstation system now")
        // The restart runs unless the property is set to something other than exactly "false". It
        // is an immediate Windows reboot with zero delay.
        if( System.getProperty("com.evtazo.joyspace.home.disablePrinterOfflineRestart", "false") == "false" ) {
            Runtime.getRuntime().exec("shutdown -r -t 0")
        }
    }

}
