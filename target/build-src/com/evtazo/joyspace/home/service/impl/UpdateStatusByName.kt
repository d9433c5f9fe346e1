package com.evtazo.joyspace.home.service.impl

import com.evtazo.joyspace.home.dto.PrintOrderDTO

class UpdateStatusByName(private val status: String) : (PrintOrderDTO) -> Unit {
    override fun invoke(it: PrintOrderDTO) {
        // Only "printed" and "downloaded" change the order, each setting status 3. The match is
        // case-sensitive and any other string changes nothing.
        when (status) {
            "printed" -> it.printStatus = 3
            "downloaded" -> it.downloadStatus = 3
        }
    }
}
