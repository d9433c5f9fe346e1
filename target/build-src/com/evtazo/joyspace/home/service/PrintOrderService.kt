package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageStatus
import com.evtazo.joyspace.home.dto.RestResponse
import com.evtazo.joyspace.home.model.HotFolder
import java.nio.file.Path

/**
 * Covers the local order life cycle: pickup-code lookup, download, postponement, printing state,
 * file cleanup and progress reports to the server.
 */
interface PrintOrderService {

    /**
     * 获取提货码接口
     *
     * @param printStationId 打印机站点
     * @param pickCode 提货码
     * @return 提货码信息
     */
    fun requestPickupCodeApi(printStationId: Int, pickCode: Int): RestResponse


    /**
     * 更新订单状态
     *
     * @param printOrder 更新的订单
     * @param status 新的订单状态
     */
    fun updatePrintOrderStatus(printOrder: PrintOrderDTO, status: String)

    /**
     * 更新订单图片状态
     *
     * @param printOrderImageId 图片id
     * @param status 新的图片状态
     */
    fun updatePrintOrderImageStatus(printOrderImageId: Int, status: PrintOrderImageStatus)

    /**
     * 创建IPS的HotFolder打印订单,主要是把订单发送到服务器上
     *
     * @param printOrder 订单详细信息
     */
    fun createHotFolderPrintOrderOnServer(printOrder: PrintOrderDTO)

    fun downloadPrintOrder(printOrder: PrintOrderDTO)

    /**
     * Like createHotFolderPrintOrder, but also takes an explicit product ID.
     */
    fun createSelfiePrintOrder(hotFolder: HotFolder,  files: List<Path>,productId: Int)

    /**
     * 创建HotFolder打印订单
     * 把先前文件生成的订单放入到数据库
     *
     * @param hotFolder 生成订单的HotFolder
     * @param files 订单图片文件
     */
    fun createHotFolderPrintOrder(hotFolder: HotFolder, files: List<Path>)

    /**
     * 订单完成print和refine任务确认订单被拷贝到bak和upload
     *
     * @param printOrder 订单
     */
    fun checkOrderProcessed(printOrder: PrintOrderDTO)

    /**
     * 删除print order的所有相关文件(order file/new  order file/failed download order file)
     *
     * @param printOrder 需要删除的order
     */
    fun deletePrintOrderFiles(printOrder: PrintOrderDTO)

    fun newPrintOrder(printOrder: PrintOrderDTO)

    /**
     * Separate from deletePrintOrderFiles and clearAllMessage, which deal with an order's files
     * and with all local orders.
     */
    fun removePrintOrder(printOrder: PrintOrderDTO)

    /**
     * 下载失败的订单保存到表中，等待检查线程进行下载
     *
     * @param printOrder 订单信息
     */
    fun postponePrintOrder(printOrder: PrintOrderDTO)

    /**
     * 检查下载失败的订单重新写入到订单大厅中
     */
    fun checkAndProcessPostponedPrintOrders()

    fun downloadImageFileFromUrl(url:String)
    /**
     * Status filters are raw Int codes.
     */
    fun findByDownloadStatus(downloadStatus: Int):List<PrintOrderDTO>
    fun findByPrintStatus(printStatus: Int):List<PrintOrderDTO>

    /**
     * Mutable, so any holder of this service can change it, unlike the read-only
     * homeDealOrderQuantity.
     */
    var orderPrintIng:Boolean

    /**
     * 更新订单输出的进度到web服务器
     */
    fun updateOrderProcessInfo()

    /**
     * 清除所有本地的订单的信息和文件
     */
    fun clearAllMessage()

    val homeDealOrderQuantity:Int
    /**
     * 创建自制pdf文件
     */
    fun createPdfFileForSelfMake()

    fun autoDeletePrintedOrder(sessionId: String)

}
