package com.evtazo.joyspace.home.service.impl

import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog

internal class PrinterErrorDialogResultHandler(private val closeButton: ButtonType,
                                      private val adSetService: AdSetServiceImpl,
                                      private val dialog: Dialog<ButtonType>
) : (ButtonType)->Unit {
    /**
     * Only the close button clears showPrinterError and closes the earlier dialog. Any result then
     * records this dialog as previousDialog.
     */
    override fun invoke(buttonType: ButtonType) {
        if( buttonType == closeButton ){
            adSetService.systemService.showPrinterError = false
            val previousDialog = adSetService.previousDialog
            if( previousDialog != null ) {
                previousDialog.close()
                previousDialog.hide()
            }
        }
        adSetService.previousDialog = dialog
    }

}
