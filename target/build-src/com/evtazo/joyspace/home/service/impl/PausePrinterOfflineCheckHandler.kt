package com.evtazo.joyspace.home.service.impl

import java.util.ArrayList

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Button

/**
 * restartNowBtnList is cleared in place, so every holder of this same list sees it empty. The
 * pause is passed as 2*60.
 */
internal class PausePrinterOfflineCheckHandler(val restartNowBtnList: ArrayList<Button>,
                                              private val adSetService: AdSetServiceImpl
                                              ) : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent?) {
        AdSetServiceImpl.log.info("User choose to pause printer offline check for 1 minute")
        restartNowBtnList.clear()
        adSetService.printStationService.pausePrinterOfflineCheck(2*60)
    }

}
