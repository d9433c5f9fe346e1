package com.evtazo.joyspace.home.service

/**
 * Both methods report the print result as a String, not a Boolean.
 */
interface KnifePrintService {

    /**
     * 根据图片打印刀卡
     *
     * @param fileName 文件名
     * @return String 打印结果
     */
    fun knifePrintByImage(fileName: String): String

    /**
     * 根据knf文件打印刀卡
     *
     * @param fileName 文件名
     * @return String 打印结果
     */
    fun knifePrintByKnfFile(fileName: String): String

}
