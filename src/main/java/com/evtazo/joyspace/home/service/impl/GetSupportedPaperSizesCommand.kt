/*
 * Binds the GetSupportedPaperSizes action to the SupportedPaperSizesRet result type through
 * Command.
 */
package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.service.Command

class GetSupportedPaperSizesCommand : Command<SupportedPaperSizesRet>(
    action = "GetSupportedPaperSizes",
    retClass = SupportedPaperSizesRet::class.java
)
