package com.evtazo.joyspace.home.dto

/**
 * JSON-RPC 2.0 reply to aria2 addUri; result carries the new download's GID.
 */
class Aria2JsonRpcAddUriResult(
    var id: String = "",
    var jsonrpc: String = "2.0",
    var result: String = ""
) {

}
