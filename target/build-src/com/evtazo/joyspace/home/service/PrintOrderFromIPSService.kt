package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageStatus
import com.evtazo.joyspace.home.model.HotFolder
import java.nio.file.Path

/**
 * Covers much of PrintOrderService but has no order removal, no clearing of local orders and no
 * printing flag.
 */
interface PrintOrderFromIPSService {
    /**
     * 更新订单状态
     *
     * @param printOrder 需要更新的订单
     * @param status 新的状态
     */
    fun updatePrintOrderStatus(printOrder: PrintOrderDTO, status: String)

    /**
     * Updates a single image by its ID, unlike updatePrintOrderStatus, which takes the whole
     * order.
     */
    fun updatePrintOrderImageStatus(printOrderImageId: Int, status: PrintOrderImageStatus)

    /**
     * 创建IPS的HotFolder打印订单,主要是把订单发送到服务器上
     *
     * @param printOrder 订单详细信息
     */
    fun createHotFolderPrintOrderOnServer(printOrder: PrintOrderDTO)

    /**
     * 下载订单所需要的所有图片
     *
     * @param printOrder 订单
     */
    fun downloadPrintOrder(printOrder: PrintOrderDTO)

    /**
     * 创建HotFolder打印订单
     * 把先前文件生成的订单放入到数据库
     *
     * @param hotFolder 生成订单的HotFolder
     * @param files 订单图片文件
     */
    fun createHotFolderPrintOrder(hotFolder: HotFolder, files: List<Path>)

    /**
     * 删除print order的所有相关文件(order file/new  order file/failed download order file)
     *
     * @param printOrder 需要删除的order
     */
    fun deletePrintOrderFiles(printOrder: PrintOrderDTO)

    fun newPrintOrder(printOrder: PrintOrderDTO)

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
     * Download and print status filters are raw Int codes, not enum values.
     */
    fun findByDownloadStatus(downloadStatus: Int):List<PrintOrderDTO>
    fun findByPrintStatus(printStatus: Int):List<PrintOrderDTO>


    /**
     * 更新订单输出的进度到web服务器
     */
    fun updateOrderProcessInfo()


    /**
     * Read-only here; callers cannot set it through this interface.
     */
    val homeDealOrderQuantity:Int
    /**
     * 创建自制pdf文件
     */
    fun createPdfFileForSelfMake()

    fun autoDeletePrintedOrder(sessionId: String)
}
