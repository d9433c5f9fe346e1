package com.evtazo.joyspace.home.dto

/**
 * aria2 status reply; result maps each returned status key to text.
 */
class Aria2JsonRpcQueryStatusResult(
    var id: String = "",
    var jsonrpc: String = "2.0",
    var result: Map<String, String> = emptyMap()
    ) {

}
