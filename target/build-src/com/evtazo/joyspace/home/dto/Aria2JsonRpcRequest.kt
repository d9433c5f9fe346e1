package com.evtazo.joyspace.home.dto

/**
 * JSON-RPC 2.0 call to aria2; params are positional, in method order.
 */
class Aria2JsonRpcRequest(
    var jsonrpc: String = "2.0",
    var id: String = "",
    var method: String = "",
    var params: Array<Any> = emptyArray()) {

}
