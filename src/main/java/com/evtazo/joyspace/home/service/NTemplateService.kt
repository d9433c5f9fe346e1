package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintOrderImageDTO
import com.evtazo.joyspace.home.dto.PrintOrderItem
import com.evtazo.joyspace.home.dto.Scene
import java.io.File

/**
 * createOrderItemOutputImage returns every file name it created, possibly several per order item,
 * while selfieOutputPage returns the name of one composed page.
 */
interface NTemplateService {


    /**
     * 创建订单项产品输出的图片
     *
     * @param printOrder 订单
     * @param orderItem 订单项
     * @param outputDir 输出路径
     * @return 创建成功的文件名列表
     */
    fun createOrderItemOutputImage(
        printOrder: PrintOrderDTO,
        orderItem: PrintOrderItem,
        outputDir: File
    ): List<String>

    /**
     * 自拍产生最终的打印页面
     *
     * @param srcDir 原始的图片
     * @param outputDir 输出文件夹
     * @param page 照片设置
     * @param printResolution 打印分辨率
     * @param productType 产品类型
     * @param orderItemImages 订单项图片
     * @return 合成的图片文件名
     */
    fun selfieOutputPage(
        srcDir: File,
        outputDir: File,
        page: Scene,
        printResolution: Int,
        productType: Int,
        orderItemImages: List<PrintOrderImageDTO>
    ): String
}
