/*
 * Binds the GetPrintPaperSizeAndResolution action to the PrintPaperSizeAndResolutionRet result
 * type through the Command base.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

class GetPrintPaperSizeAndResolutionCommand : Command<PrintPaperSizeAndResolutionRet>(
    action = "GetPrintPaperSizeAndResolution",
    retClass = PrintPaperSizeAndResolutionRet::class.java
)
