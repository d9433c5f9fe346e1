package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.IccConfigDTO
import com.evtazo.joyspace.home.dto.PrinterInfoDTO
import com.evtazo.joyspace.home.dto.PrinterTypeDTO
import java.security.KeyPair
import java.security.PrivateKey

/**
 * sessionId, printerType and both printer infos are nullable, so check them before use.
 * loadPrivateKey may return null, while generateKeyPair never returns null.
 */
interface PrintStationService {

    /**
     * Get current session id.
     *
     * @return Current session id
     */
    val sessionId: String?

    val isLoggedIn: Boolean

    /**
     * 获取打印机类型标识
     *
     * @return 打印机类型
     */
    val printerType: PrinterTypeDTO?

    /**
     * 获取照片打印机
     *
     * @return 照片打印机信息
     */
    val printerInfo: PrinterInfoDTO?

    /**
     * 获取文档打印机
     *
     * @return 文档打印机信息
     */
    val printerDocInfo: PrinterInfoDTO?

    /**
     * 上传打印机和登录站点ID
     *
     * @return true:成功 false:失败
     */
    fun login(): Boolean

    /**
     * 在打印机登录Remote的情况下，清空跟打印机有关的id
     */
    fun clearSessionId()

    /**
     * 判定打印机是否脱机/暂停
     *
     * @param isDocumentPrinter 是否是文档打印机
     * @return pause/offline:true  normal:false
     */
    fun checkPrinterOffline(isDocumentPrinter: Boolean): Boolean

    /**
     * 设置暂停打印机的状态检查时间(客户在使用的时候不对打印机，进行状态的检查)
     *
     * @param pauseSeconds 需要暂停的秒数
     */
    fun pausePrinterOfflineCheck(pauseSeconds:Int)

    /**
     * 读取生成的解码文件/生成的key信息
     *
     * @return 解码文件
     */
    fun loadPrivateKey(): PrivateKey?

    fun generateKeyPair(): KeyPair

    fun reportPrintStationInfo()

    fun updateMediaCounter()

    fun setPrinting(printing: Boolean)

    /**
     * May return null, so callers need a fallback when no ICC file is found.
     */
    fun findSuitableIccFile(iccConfigs: List<IccConfigDTO>): String?

    fun reloadPrinterInfo(isUploadloadToServer: Boolean)

}
