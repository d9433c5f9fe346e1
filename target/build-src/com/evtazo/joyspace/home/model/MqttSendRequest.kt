package com.evtazo.joyspace.home.model

/**
 * printStation: 客户端
 */
class MqttSendRequest {
    var fromClient: String = ""   //由哪个客户端发出
    var toClient: String =""      //发送到哪个客户端

    var printStation: Int = 0//客户端编号
    var orderId: String = ""//订单id
    /**
     * Holds an MqttSendRequestType.value, defaulting to AUTO_ORDER_TYPE, which is 0.
     */
    var type: Int = MqttSendRequestType.AUTO_ORDER_TYPE.value//消息类型
    var pushNum: Int = 1//推送次数
    var uuid: String = ""//订单uuid
    var msg: String = ""
}
