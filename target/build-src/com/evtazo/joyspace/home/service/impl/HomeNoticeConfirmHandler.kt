package com.evtazo.joyspace.home.service.impl

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog

/**
 * Resets isShowingHomeNoticeDialog as well as hiding the dialog. Hiding alone would leave the flag
 * true.
 */
internal class HomeNoticeConfirmHandler(private val adSetService: AdSetServiceImpl,
                                       private val dialog: Dialog<ButtonType>) : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent?) {
        AdSetServiceImpl.log.info("User click the btn of [ i see  ]")
        adSetService.isShowingHomeNoticeDialog = false
        dialog.hide()
    }

}
