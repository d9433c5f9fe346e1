/*
 * Runs the print station's recurring background work: it polls the server for tasks, sends
 * heartbeats, syncs order statuses, checks for ad-set and software updates, and refreshes
 * on-screen order progress. initScheduled registers every job with the TaskScheduler after
 * injection, unless offline mode is on. fetchPrintStationTasks claims at most one print order at a
 * time. It uses PrintOrderService.orderPrintIng and TaskQueue so that a task is not handled twice,
 * and it keeps the highest task id seen in a file in the working directory. When the server
 * reports a newer version, doUpdate builds the new library set under Update, records it in the
 * Windows registry and schedules a restart.
 */
package com.evtazo.joyspace.home.task

import cn.hutool.core.util.ObjectUtil

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONObject
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.evtazo.joyspace.home.config.ThreadPoolManager
import com.evtazo.joyspace.home.dto.HomeNoticeInfo
import com.evtazo.joyspace.home.dto.PrintOrderDTO
import com.evtazo.joyspace.home.dto.PrintStationTaskDTO
import com.evtazo.joyspace.home.dto.PrintStationTaskType
import com.evtazo.joyspace.home.dto.ProductType
import com.evtazo.joyspace.home.dto.UpdateAndAdSetDTO
import com.evtazo.joyspace.home.event.DeleteMessageEvent
import com.evtazo.joyspace.home.event.ForceUpdateAdSetEvent
import com.evtazo.joyspace.home.event.HomeNoticeEvent
import com.evtazo.joyspace.home.event.HomeNoticeMessage
import com.evtazo.joyspace.home.event.Message
import com.evtazo.joyspace.home.event.MessageType
import com.evtazo.joyspace.home.event.UpdateMessageEvent
import com.evtazo.joyspace.home.model.Constant
import com.evtazo.joyspace.home.queue.TaskQueue
import com.evtazo.joyspace.home.service.AdSetService
import com.evtazo.joyspace.home.service.HomeErrorLogService
import com.evtazo.joyspace.home.service.ImageProcessService
import com.evtazo.joyspace.home.service.PrintOrderService
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.service.SystemService
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService
import com.evtazo.joyspace.home.util.AlibabaOSSUtil
import com.evtazo.joyspace.home.util.OkHttpUtil
import com.evtazo.joyspace.home.util.Utils

import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import javafx.application.Platform

import javax.annotation.PostConstruct

import kotlin.concurrent.withLock

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.scheduling.TaskScheduler
import org.springframework.stereotype.Component
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.ResourceAccessException

/**
 * A Spring singleton whose jobs run on scheduler and pool threads, so the flags it keeps between
 * calls are atomics.
 */
@Component
class ScheduledTasks {

    @Autowired
    lateinit var objectMapper: ObjectMapper

    @Autowired
    lateinit var systemService: SystemService

    @Autowired
    lateinit var settingService: SettingService

    @Autowired
    lateinit var printStationService: PrintStationService

    @Autowired
    lateinit var printOrderService: PrintOrderService

    @Autowired
    lateinit var imageProcessService: ImageProcessService

    @Autowired
    lateinit var adSetService: AdSetService

    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher

    @Autowired
    lateinit var threadPoolManager: ThreadPoolManager

    @Autowired
    @Qualifier(value = "main")
    lateinit var joySpaceJavafxBaseService: JoySpaceJavafxBaseService

    /**
     * When true, the next poll that ends without a caught exception resets it and publishes a
     * DeleteMessageEvent for the OfflineMessage key.
     */
    private var _showingOfflineErrorMessage: AtomicBoolean = AtomicBoolean(false)

    @Autowired
    lateinit var homeErrorLogService: HomeErrorLogService

    @Autowired
    lateinit var taskQueue: TaskQueue

    /**
     * Stops a second update from starting while one runs: checkUpdate reads it, and the pool task
     * sets it for the length of doUpdate and clears it in finally.
     */
    @Volatile
    private var _updatingHome: AtomicBoolean = AtomicBoolean(false)
    
    @Autowired
    lateinit var taskScheduler: TaskScheduler
    
    /**
     * Held only while a poll computes the new maximum task id and writes it to the file.
     */
    private val maxTaskIdLock = ReentrantLock()

    companion object {
        private val log = LoggerFactory.getLogger(ScheduledTasks::class.java)

        /**
         * 最大处理订单数量
         */
        private const val MAX_DEAL_QUANTITY = 1

        /**
         * 任务轮询延时时间，单位ms
         */
        private const val TASK_POLL_INITIAL_DELAY_MS = 6000L
        // The fixed delay between the end of one task poll and the start of the next.
        private const val TASK_POLL_INTERVAL_MS = 6000L
    }

    /**
     * 刷新系统界面当前打印订单处理信息
     */
    fun updatePrintOrderDisplay() {
        // Runs every second; both checks keep the refresh away from order state before startup
        // finishes or while no session exists.
        if (systemService.initialized && printStationService.isLoggedIn) {
            printOrderService.updateOrderProcessInfo()
        }
    }

    /**
     * 针对打印点，定时获取可执行的任务
     */
    fun fetchPrintStationTasks() {

        val printStationId = settingService.printStationId

        // suspendScheduledTasks pauses polling without unscheduling it; a station id of zero or
        // below skips the poll.
        if (systemService.suspendScheduledTasks || printStationId <= 0) {
            log.debug("跳过任务获取：打印机 ID 无效 (id={})", printStationId)
            return
        }

        // A null session counts as empty, so polls are skipped until a login stores a new id.
        val sessionId = printStationService.sessionId ?: ""
        if (sessionId == "") {
            log.warn("跳过任务获取：sessionId 为空，可能需要重新登录")
            return
        }
        
        // 读取本地维护的 maxTaskId
        val maxTaskIdFile = File(settingService.workingDir, "maxTaskId.txt")
        // The cursor falls back to 0 when the file is missing, unreadable or not an integer;
        // content "abc", for example, yields 0.
        val maxTaskId: Int = try {
            if (maxTaskIdFile.exists()) {
                val content = maxTaskIdFile.readText().trim()
                content.toIntOrNull() ?: 0
            } else {
                0 // 文件不存在，默认 maxTaskId = 0
            }
        } catch (e: Exception) {
            log.error("读取 maxTaskId 文件失败", e)
            0 // 异常兜底为 0
        }
        // Read once per poll and reused for the task request and for every taskFetched
        // acknowledgement.
        val serverUrl = systemService.settingService.serverUrl
        // Remembers the print task put on taskQueue during this poll, so the exception handlers
        // can take it back off the queue.
        var enqueuedTaskId: Int? = null
        // Each of the three caught exception types resets orderPrintIng and dequeues the task
        // claimed in this poll.
        try {
            // The scheme is always https; host, port and path come from the server URL.
            val httpUrl = serverUrl.toHttpUrl().newBuilder()
                .scheme("https")
                .addPathSegments("homeApi/v2/task/tasks")
                .addQueryParameter("sessionId", sessionId)
                .addQueryParameter("taskIdAfter", maxTaskId.toString())
                .build()
            // The stored cursor is sent as taskIdAfter. An empty body skips task handling and the
            // cursor update but still reaches the offline-flag reset below.
            val resp: String? = OkHttpUtil.doGet(httpUrl.toString(), null)

            // Counts print orders claimed in this poll; with MAX_DEAL_QUANTITY at 1, a second
            // print task in the same response ends the method.
            var currentPrintTaskQuantity = 0
            if (ObjectUtil.isNotEmpty(resp)) {
                val taskList = JSON.parseArray(resp, PrintStationTaskDTO::class.java)
                for (task in taskList) {
                    log.info(task.toString())
                    val type: Int = task.type
                    if (type == PrintStationTaskType.RE_LOGIN.value) {
                        log.info("PrintStation login session expired")
                        // Later jobs now see an empty session, but the remaining tasks in this
                        // response still use the session id captured at the start.
                        printStationService.clearSessionId()
                    } else if (type == PrintStationTaskType.PROCESS_PRINT_ORDER.value) {

                        val maxDealQuantity = MAX_DEAL_QUANTITY
                        // 如果已经有超过最大处理数量的订单在进行，就不再领取新的订单进行处理
                        val dealQuantity = printOrderService.homeDealOrderQuantity
                        // This return leaves the whole method, so later tasks in this response and
                        // the maxTaskId write are skipped; the other returns in this branch behave
                        // the same way.
                        if (dealQuantity >= maxDealQuantity) {
                            log.warn("超过当前Home软件处理订单的最大上限，不处理当前任务" + task.id + "-param" + task.param + "。dealQuantity["
                                    + dealQuantity + "] > maxDealQuantity[" + maxDealQuantity
                                    + "] , return ...")
                            return
                        }
                        // 如果在当前定时任务的操作中，已经领到了超过最大数量的任务，就不处理当前任务了
                        if (currentPrintTaskQuantity >= maxDealQuantity) {
                            log.warn("当前任务超过最大上限，不处理当前任务" + task.id + "-param" + task.param + "。dealQuantity["
                                    + dealQuantity + "] > maxDealQuantity[" + maxDealQuantity
                                    + "] , return ...")
                            return
                        }
                        // 查询是否已经在处理队列
                        if (printOrderService.orderPrintIng) {
                            log.warn("当前有订单打印中，不处理当前任务" + task.id)
                            return
                        } else {
                            // 查询taskQueue队列中是否有该任务
                            if (taskQueue.getQueue(task.id)) {
                                log.warn("当前任务已经在打印队列中，不处理当前任务" + task.id)
                                return
                            }
                            // The slot is claimed before the order is parsed. The offline branch
                            // and the three exception handlers are where this method sets it back
                            // to false.
                            printOrderService.orderPrintIng = true
                        }
                        // 标记任务是处理中状态
                        currentPrintTaskQuantity++

                        // 将周期的任务放入循环队列中
                        taskQueue.enqueue(task.id)
                        // Recorded right after enqueueing, so a network or server exception later
                        // in this poll can undo the enqueue.
                        enqueuedTaskId = task.id
                        log.debug(" taskId: " + task.id + ", taskQueueSize: " + taskQueue.getSize() + " ,taskQueueValue:" + taskQueue.getFirst() + " ")
                        
                        // 处理当前订单任务
                        val printOrderDTO: PrintOrderDTO = objectMapper.readValue<PrintOrderDTO>(task.param, PrintOrderDTO::class.java)
                        log.debug("printOrderId : " + printOrderDTO.id + " , orderType : " + printOrderDTO.orderType)
                        // A value of -1 leaves the stored allowance and the on-screen paper
                        // counter unchanged.
                        if (printOrderDTO.docPrinterPaperAllowance != -1) {
                            // 更新文档打印机剩余张数
                            settingService.docPrinterPaperAllowance = printOrderDTO.docPrinterPaperAllowance
                            eventPublisher.publishEvent(
                                UpdateMessageEvent(
                                    Message(
                                        key = MessageType.MEDIA_PAPER_COUNTER_DOC.toString(),
                                        messageType = MessageType.MEDIA_PAPER_COUNTER_DOC,
                                        message = "文档打印机剩余纸张："  + printOrderDTO.docPrinterPaperAllowance
                                    )
                                )
                            )
                        }
                        // The order is registered before the printer check, so removePrintOrder
                        // can drop it again if the printer is offline.
                        printOrderService.newPrintOrder(printOrderDTO)
                        // printType 1 goes straight to download with no printer check. Every other
                        // type first checks the printer that matches the first item's product
                        // type.
                        if (printOrderDTO.printType != 1) {
                            if (printOrderDTO.printOrderItems[0].productType == ProductType.ID_PHOTO.value) {
                                // UI changes must run on the JavaFX application thread, so the
                                // scene reset is queued with runLater.
                                javafx.application.Platform.runLater {
                                    joySpaceJavafxBaseService.returnFirstScene()
                                }
                            }
                            var printerOffline = false
                            if (ProductType.isDocumentPrinter(printOrderDTO.printOrderItems
                                    .get(0).productType)
                            ) {
                                printerOffline = printStationService.checkPrinterOffline(true)
                            } else {
                                // Non-document tasks leave taskQueue before the offline check.
                                // Document tasks stay queued until the offline branch or the
                                // removal after the type branches.
                                taskQueue.removeQueue(task.id)
                                printerOffline = printStationService.checkPrinterOffline(false)
                            }
                            if (!printerOffline) {
                                // On this path orderPrintIng stays true; this method does not
                                // clear it.
                                printOrderService.downloadPrintOrder(printOrderDTO)
                            } else {
                                // An offline printer releases the slot, drops the queue entry and
                                // the local order, shows a notice, uploads an error log and closes
                                // the main window.
                                printOrderService.orderPrintIng = false
                                // 从taskQueue队列中移除
                                taskQueue.removeQueue(task.id)
                                printOrderService.removePrintOrder(printOrderDTO)
                                eventPublisher.publishEvent(
                                    HomeNoticeEvent(
                                        HomeNoticeMessage(
                                            "打印机脱机，无法打印。请联系系统管理员。如果已支付，可联系店家进行退款，谢谢。"
                                        )
                                    )
                                )
                                // 说明打印机脱机了，把当前订单上传失败日志
                                val currentVersion =
                                    System.getProperty("com.evtazo.joyspace.home.version", "-1")
                                // The two log entries differ only in naming printerNameDoc or
                                // printerName, again chosen by the first item's product type.
                                if (ProductType.isDocumentPrinter(printOrderDTO.printOrderItems.get(
                                        0
                                    ).productType)
                                ) {
                                    homeErrorLogService.uploadHomeNoticeInfo(
                                        sessionId, currentVersion, HomeNoticeInfo(
                                            orderId = printOrderDTO.id.toInt(), notice = "点位ID[" + settingService.printStationId + "]，打印订单[" + printOrderDTO.id + "]时，文档打印机脱机：：" + settingService.printerNameDoc,
                                            content = "点位ID[" + settingService.printStationId + "]，打印订单[" + printOrderDTO.id + "]时，文档打印机脱机：：" + settingService.printerNameDoc
                                        )
                                    )
                                } else {
                                    homeErrorLogService.uploadHomeNoticeInfo(
                                        sessionId, currentVersion, HomeNoticeInfo(
                                            orderId = printOrderDTO.id.toInt(), notice = "点位ID[" + settingService.printStationId + "]，打印订单[" + printOrderDTO.id + "]时，照片打印机脱机：：" + settingService.printerName,
                                            content = "点位ID[" + settingService.printStationId + "]，打印订单[" + printOrderDTO.id + "]时，照片打印机脱机：：" + settingService.printerName
                                        )
                                    )
                                }
                                // Closing primaryStage is queued on the FX thread; nulling the
                                // field stops a later run from closing the same stage again.
                                Platform.runLater {
                                    try {
                                        if (Constant.primaryStage != null) {
                                            // 关闭当前窗口
                                            Constant.primaryStage!!.close()
                                            Constant.primaryStage = null
                                        }
                                    } catch (e: Exception) {
                                        log.error("关闭窗口异常", e)
                                    }
                                }
                            }
                        } else {
                            // 直接进入分享文件下载阶段
                            printOrderService.downloadPrintOrder(printOrderDTO)
                        }

                    } else if (type == PrintStationTaskType.UPLOAD_LOG.value) {
                        // Log upload runs on the common pool, so the poll is not held up by file
                        // copies and the three-second pause per file.
                        threadPoolManager.submitCommonTask { this.uploadPrintStationLog(sessionId, task) }
                    } else if (type == PrintStationTaskType.DOWNLOAD_ORDER_IMAGE_FILE.value) {
                        // The param is copied into a local before the download is handed to the
                        // network pool.
                        val imageInfo: String = task.param
                        threadPoolManager.submitNetworkTask {
                            printOrderService.downloadImageFileFromUrl(imageInfo)
                        }
                    } else if (type == PrintStationTaskType.WINDOW_POP_NOTICE.value) {
                        // 在端侧显示弹窗
                        eventPublisher.publishEvent(
                            HomeNoticeEvent(
                                HomeNoticeMessage(
                                    task.param
                                )
                            )
                        )
                    }
                    // 成功获取到任务,在家用端移除本任务
                    taskQueue.removeQueue(task.id)
                    // 更新任务状态为已下载，仅针对 id 为正数的任务
                    if(task.id > 0) {
                        // 创建请求参数
                        val params = mapOf(
                            "sessionId" to sessionId,
                            "taskId" to task.id.toString()
                        )

                        // 构建完整的URL
                        val url = "$serverUrl/homeApi/v2/printStation/taskFetched"
                        
                        // Only tasks with positive ids are acknowledged; a failed post is logged
                        // and the loop continues with the next task.
                        try {
                            // 使用OkHttpUtil.doPostWithRetryAndFallback方法发送请求
                            val resultStr = OkHttpUtil.doPostWithRetryAndFallback(url, params)
                            // 手动处理结果
                            val result = if (!resultStr.isNullOrEmpty()) {
                                // Normalises the reply: "TRUE" or "1" give true, "0" or "false"
                                // give false, and any other text goes through toBoolean, so "yes"
                                // gives false.
                                when {
                                    resultStr.equals("true", ignoreCase = true) -> true
                                    resultStr.equals("false", ignoreCase = true) -> false
                                    resultStr == "1" -> true
                                    resultStr == "0" -> false
                                    else -> resultStr.toBoolean()
                                }
                            } else false
                            // The parsed result is only logged; a false reply triggers no retry
                            // and changes no local state.
                            log.info("Update task state to fetched, taskId: ${task.id}, result: $result")
                        } catch (e: Exception) {
                            log.error("更新任务状态失败，taskId: ${task.id}, error: ${e.message}")
                        }
                    }
                }
                // 在任务处理完成后更新本地 maxTaskId
                try {
                    // 更新本地maxTaskId
                    maxTaskIdLock.withLock {
                    // Takes the largest id in this response: ids 43 and 45 with a stored cursor of
                    // 42 write 45. An empty list gives 0 and leaves the file alone.
                    val currentMaxTaskId = taskList.maxOfOrNull { it.id } ?: 0
                    if (currentMaxTaskId > maxTaskId) {
                        maxTaskIdFile.writeText(currentMaxTaskId.toString())
                        }
                    }
                } catch (e: Exception) {
                    log.error("更新maxId失败，错误信息：", e)
                }
            }
            // Reached after any poll that threw none of the caught exceptions, including an empty
            // response; polls that returned early from the loop do not get here.
            if (_showingOfflineErrorMessage.get()) {
                _showingOfflineErrorMessage.set(false)
                eventPublisher.publishEvent(
                    DeleteMessageEvent(key = "OfflineMessage")
                )
            }
        } catch (e: IOException) {
            // All three handlers do the same cleanup: they release the print slot and dequeue the
            // task claimed in this poll, if there is one.
            log.error("网络IO异常，获取打印任务失败，错误信息：", e)
            printOrderService.orderPrintIng = false
            // 说明本次可能链接失败了，移除队列
            enqueuedTaskId?.let { taskQueue.removeQueue(it) }
        } catch (e: HttpServerErrorException) {
            log.error("服务器错误，获取打印任务失败，错误信息：", e)
            printOrderService.orderPrintIng = false
            // 说明本次可能链接失败了，移除队列
            enqueuedTaskId?.let { taskQueue.removeQueue(it) }
        } catch (e: ResourceAccessException) {
            log.error("资源访问异常，获取打印任务失败，错误信息：", e)
            printOrderService.orderPrintIng = false
            enqueuedTaskId?.let { taskQueue.removeQueue(it) }
        }
    }

    /**
     * 将打印点日志上传到云平台
     *
     * @param sessionId
     * @param task : param 为今天的日期时上传当前日志；否则上传文件名包含 param 的日志
     */
    private fun uploadPrintStationLog(sessionId: String, task: PrintStationTaskDTO) {
        // The server URL, log folder and station id are all read from the same SettingService
        // instance.
        val serverUrl: String = systemService.settingService.serverUrl
        val logDir = File(systemService.settingService.workingDir, "log")
        // LocalDate.toString gives ISO yyyy-MM-dd, so param must use that format to select today's
        // logs.
        val todayStr = LocalDate.now().toString()
        val isToday = (task.param == todayStr)
        val printStationId = systemService.settingService.printStationId

        // listFiles returns null when the log folder is missing, and the loop then does nothing.
        logDir.listFiles()?.forEach { file ->
            // 过滤规则：
            // 1. 排除以 "_" 加上当前 printStationId 加上 ".txt" 的文件（已拷贝的文件）
            // 2. 如果 task.param 是今天，则处理所有符合正则的文件
            // 3. 否则，只处理文件名中包含 task.param 的文件
            if (file.name.endsWith("_" + printStationId + ".txt")) {
                return@forEach
            }
            // For today, the regex accepts names with exactly one dot before log or txt: app.log
            // matches, app.1.log does not.
            val shouldProcess = if (isToday) {
                // 只匹配文件名中仅有一个点且以.log或.txt结尾的文件
                file.name.matches(Regex("^[^.]+\\.(log|txt)$"))
            } else {
                // 非今天，判断文件名中是否包含 task.param 对应日期
                file.name.contains(task.param)
            }
            if (!shouldProcess) {
                return@forEach
            }
            // Files of 50,000,000 bytes or more are only logged, never uploaded.
            if (file.length() < 50_000_000L) {
                try {
                    // The copy's name drops .txt and appends _station.txt: for station 7, app.txt
                    // becomes app_7.txt and app.log becomes app.log_7.txt. overwrite replaces any
                    // copy left from an earlier run.
                    val tmpFile = file.copyTo(
                        target = File(
                            file.absolutePath.replace(".txt", "") +
                                    "_" + systemService.settingService.printStationId + ".txt"
                        ),
                        overwrite = true
                    )
                    log.info("copy file " + tmpFile.absolutePath + ",size : " + tmpFile.length() + " , success ")
                    val url = "$serverUrl/homeApi/v2/printStation/log"
                    val params: MutableMap<String, Any> = mutableMapOf()
                    params.put("sessionId", sessionId)
                    params.put("fileName", tmpFile.name)
                    OkHttpUtil.doPostFile(url, params, tmpFile)
                    // Waits three seconds after the post before deleting the copy, which blocks
                    // this pool thread for that time on every file.
                    Thread.sleep(3000)
                    tmpFile.delete()
                } catch (e: Exception) {
                    // An error on one file is logged and the loop moves on to the next file.
                    log.error("上传日志文件【 " + file.absolutePath + " 】时报错")
                    log.error(e.localizedMessage)
                }
            } else {
                log.error("log file " + file.name + " is too big ,then not upload.")
            }
        }
    }

    /**
     * 更新 PrintOrder 的下载状态、打印状态到服务端
     */
    fun updatePrintOrderStatusToServer() {
        if (systemService.initialized) {
            val sessionId = printStationService.sessionId ?: ""
            if (sessionId == "") {
                return
            }
            // Both passes share one timestamp, so every order is measured against the same
            // instant.
            val currentMills = System.currentTimeMillis()
            
            // 先处理下载状态
            printOrderService.findByDownloadStatus(1).forEach { printOrder ->
                if (printOrder.downloadTime != 0L && currentMills - printOrder.downloadTime >= 10 * 1000) {
                    // An order is reported once its downloadTime is at least 10,000 ms old, for
                    // example downloaded 12 s ago. A downloadTime of 0 means no time was recorded,
                    // and the order is skipped.
                    printOrderService.updatePrintOrderStatus(printOrder, "downloaded")
                }
            }
            
            // 再处理打印状态
            printOrderService.findByPrintStatus(1).forEach {
                // 如果 printTime 不为0，并且当前时间跟打印时间相差 10 s 以上
                if (it.printTime != 0L && currentMills - it.printTime >= 10 * 1000) {
                    // Hot-folder orders are created on the server rather than having their status
                    // updated.
                    if (it.hotFolderOrder) {
                        printOrderService.createHotFolderPrintOrderOnServer(it)
                    } else {
                        printOrderService.updatePrintOrderStatus(it, "printed")
                    }
                }
            }
        }
    }


    /**
     * Sends the server the current version, the installed ad set and the QR setting, then applies
     * the reply: a software update, a new ad set or QR change, and a default ICC profile.
     */
    fun printStationQuery() {

        if (settingService.offlineMode) {
            log.debug("[离线模式] 跳过广告查询")
            return
        }

        if (systemService.suspendScheduledTasks) {
            return
        }

        val printStationId = settingService.printStationId
        if (printStationId <= 0) {
            return
        }

        val sessionId = printStationService.sessionId ?: ""
        if (sessionId == "") {
            return
        }

        val currentVersion = System.getProperty("com.evtazo.joyspace.home.version", "-1")

        // An ad set whose images folder is gone counts as absent. Its ids then fall back to 0 and
        // its times to the fixed fallback timestamp.
        var adSet = adSetService.currentAdSet
        if (adSet != null) {
            val adSetDir: File = adSetService.getAdSetDir(adSet)
            val adImagesDir = File(adSetDir, "images")
            if (!adImagesDir.exists()) {
                adSet = null
            }
        }

        val curAdSetId = adSet?.id ?: 0
        val curAdSetTime = adSet?.updateTime ?: "2000-01-01 00:00:00.000"
        val joySpaceCurAdSetId = adSet?.joySpaceAdId ?: 0
        // The let runs even when the value is null, so both a null adSet and an empty
        // joySpaceAdUpdateTime yield the fallback timestamp.
        val joySpaceCurAdSetTime = adSet?.joySpaceAdUpdateTime.let {
            if (it.isNullOrEmpty()) "2000-01-01 00:00:00.000" else it
        } ?: "2000-01-01 00:00:00.000"

        // 获取joyspace home 当前的jre位数
        val homeJreBit = System.getProperty("sun.arch.data.model");
        val params: MutableMap<String, Any> = mutableMapOf()
        params["sessionId"] = sessionId
        params["currentVersion"] = currentVersion
        params["currentAdSetId"] = curAdSetId
        params["currentAdSetTime"] = curAdSetTime
        params["joySpaceCurAdSetId"] = joySpaceCurAdSetId
        params["joySpaceCurAdSetTime"] = joySpaceCurAdSetTime
        // The JVM's bitness as a string, usually 32 or 64; doUpdate uses the same property to pick
        // its download folder.
        params["homeJreBit"] = homeJreBit
        params["useParameterQrCode"] = settingService.useParameterQrCode

        val respStr: String? = OkHttpUtil.doGet(
            systemService.settingService.serverUrl + "/homeApi/v2/printStation/updateAndAdSet",
            params
        )

        val resp = JSONObject.parseObject(respStr)

        // A response that is empty or does not parse to an object is only logged as a warning.
        if (ObjectUtil.isNotEmpty(resp)) {

            val updateAndAdSetDTO: UpdateAndAdSetDTO = resp.toJavaObject(UpdateAndAdSetDTO::class.java)

            try {
                // checkUpdate only starts a background update, so ad-set handling below still runs
                // in the same pass.
                checkUpdate(updateAndAdSetDTO.version)
                // A new ad set takes priority. The QR setting is compared only when no ad set came
                // back, and a change forces an ad refresh through onForceUpdateAdSet.
                if (updateAndAdSetDTO.adSet != null) {
                    adSetService.startUpdateAdSet(updateAndAdSetDTO.adSet!!)
                } else if (updateAndAdSetDTO.useParameterQrCode != settingService.useParameterQrCode) {
                    settingService.useParameterQrCode = updateAndAdSetDTO.useParameterQrCode
                    eventPublisher.publishEvent(ForceUpdateAdSetEvent(this))
                }
            } catch (e: Exception) {
                log.error("更新广告和软件更新失败,错误信息：", e)
            }

            // Kept in its own try, so an ICC failure does not affect the update and ad-set steps
            // above, and the reverse.
            try {
                val curDefaultIccFileName = settingService.defaultIccFileName
                val iccConfigs = updateAndAdSetDTO.iccConfigs
                if (iccConfigs != null && !iccConfigs.isEmpty()) {
                    val iccFileName: String? = printStationService.findSuitableIccFile(iccConfigs)
                    // The server's ICC list is narrowed to one file for this station, which is
                    // applied only when it differs from the current default.
                    if (iccFileName != null && iccFileName != curDefaultIccFileName) {
                        // 调用 imageProcessService.updateDefaultIccFileFromServer 方法进一步处理
                        imageProcessService.updateDefaultIccFileFromServer(iccFileName)
                    }
                }
            } catch (e: Exception) {
                log.error(e.localizedMessage)
            }

        } else {
            log.warn("PrintStation check update and adSet failed, result=$resp")
        }
    }


    /**
     * Compares the integer version property with the server's version. An unset property ("-1") or
     * a running update does nothing; local 118 against server 120 starts doUpdate on the common
     * pool.
     */
    private fun checkUpdate(serverVersion: Int) {
        val currentVersion = System.getProperty(
            "com.evtazo.joyspace.home.version",
            "-1"
        )
        if (!_updatingHome.get() && currentVersion != "-1") {
            val currentVersion_i = currentVersion.toInt()
            if ((serverVersion > currentVersion_i)) {
                threadPoolManager.submitCommonTask {
                    try {
                        _updatingHome.set(true)
                        doUpdate(serverVersion)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    } finally {
                        // Always clears the flag and removes the HomeUpdateProgress message group,
                        // whether doUpdate succeeded, failed or returned early.
                        _updatingHome.set(false)
                        eventPublisher.publishEvent(
                            DeleteMessageEvent(group = "HomeUpdateProgress")
                        )
                    }
                }
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class LaunchConfig @JvmOverloads constructor(
        var classPath: List<String> = emptyList()
    )

    /**
     * Builds the new version in a timestamped temp folder, reusing local jars where it can and
     * downloading the rest. It then moves the folder to Update\<version>, points the registry at
     * it and schedules a restart.
     */
    private fun doUpdate(serverVersion: Int) {
        var tempDir: File? = null
        try {
            log.info("Start download new home version: $serverVersion")
            // Either property may be unset; that folder is then skipped as a source of jars.
            val exeDir = System.getProperty("com.evtazo.joyspace.home.exedir", null)
            val curUpdateDir = System.getProperty("com.evtazo.joyspace.home.updatedir", null)

            log.info("exeDir is : ${exeDir ?: "空"} , curUpdateDir is : ${curUpdateDir ?: "空"}")
            // The millisecond suffix gives each attempt a fresh folder; version 120 gets a name of
            // the form 120.downloading.<millis>.
            tempDir = File(settingService.workingDir + "\\Update\\" + serverVersion.toString() + ".downloading." + System.currentTimeMillis())
            tempDir.mkdirs()
            var file = File(tempDir, "JoySpaceHome.exe.json")
            file.delete()
            val ossUtil = AlibabaOSSUtil(
                systemService.ossEndpoint,
                systemService.ossAccessKeyId, systemService.ossAccessKeySecret,
                systemService.ossBucketName
            )
            val jdkBit = System.getProperty("sun.arch.data.model");
            // The launch config's storage path depends on the version and the JVM bitness, so each
            // bitness gets its own jar list.
            var success = ossUtil.downloadOSSFile(file,"Camera_Home_Setup_Folder/$serverVersion/$jdkBit/JoySpaceHome.exe.json")
            // A missing config ends the update early; finally still removes the temp folder, and
            // checkUpdate's finally clears the flag.
            if (!success) {
                log.error("Update home: $serverVersion, download launch config failed")
                return
            }
            val launchCfg = objectMapper.readValue(file, LaunchConfig::class.java)
            eventPublisher.publishEvent(
                UpdateMessageEvent(
                    Message(
                        key = "HomeUpdateTitle",
                        group = "HomeUpdateProgress",
                        message = "正在更新程序",
                        messageType = MessageType.LOADING
                    ),
                    Message(
                        key = "HomeUpdateProgress",
                        group = "HomeUpdateProgress",
                        message = "0",
                        messageType = MessageType.PROGRESS
                    )
                )
            )
            // Each jar comes from the first source that has it: the current update folder, then
            // the install folder, then object storage. After jar index 2 of 5, progress is (2 +
            // 1.0) / 5 = 0.6.
            for ((index, classPath) in launchCfg.classPath.withIndex()) {
                // Only the text after the last backslash is kept, so every jar lands directly in
                // lib.
                val jarFileName = classPath.substringAfterLast('\\')
                file = File(tempDir, "lib\\" + jarFileName)
                val jarDir = file.parentFile
                jarDir.mkdirs()

                if (!curUpdateDir.isNullOrEmpty()) {
                    val oldLib = File(curUpdateDir, "lib\\$jarFileName")
                    if (oldLib.exists()) {
                        log.info("Update home, version: " + serverVersion + ", copy file " + oldLib.absolutePath + " to " + file.absolutePath)
                        oldLib.copyTo(file, true)
                        eventPublisher.publishEvent(
                            UpdateMessageEvent(
                                Message(
                                    key = "HomeUpdateTitle",
                                    group = "HomeUpdateProgress",
                                    message = "正在更新程序",
                                    messageType = MessageType.LOADING
                                ),
                                Message(
                                    key = "HomeUpdateProgress",
                                    group = "HomeUpdateProgress",
                                    message = ((index + 1.0) / launchCfg.classPath.size).toString(),
                                    messageType = MessageType.PROGRESS
                                )
                            )
                        )
                        continue
                    }
                }

                if (!exeDir.isNullOrEmpty()) {
                    val oldLib = File(exeDir, "lib\\" + jarFileName)
                    if (oldLib.exists()) {
                        log.info("Update home, version: " + serverVersion + ", copy file " + oldLib.absolutePath + " to " + file.absolutePath)
                        oldLib.copyTo(file, true)
                        eventPublisher.publishEvent(
                            UpdateMessageEvent(
                                Message(
                                    key = "HomeUpdateTitle",
                                    group = "HomeUpdateProgress",
                                    message = "正在更新程序",
                                    messageType = MessageType.LOADING
                                ),
                                Message(
                                    key = "HomeUpdateProgress",
                                    group = "HomeUpdateProgress",
                                    message = ((index + 1.0) / launchCfg.classPath.size).toString(),
                                    messageType = MessageType.PROGRESS
                                )
                            )
                        )
                        continue
                    }
                }

                log.info("Update home: " + serverVersion + ", download file " + jarFileName + " to " + file.absolutePath)
                success = ossUtil.downloadOSSFile(file, "Camera_Home_Setup_Folder/$serverVersion/lib/$jarFileName")
                if (!success) {
                    log.error("Update home: " + serverVersion + ", download file " + jarFileName + " failed")
                    // One failed jar download aborts the whole update; the catch below logs the
                    // exception and rethrows it.
                    throw RuntimeException("Download file " + jarFileName + " failed")
                } else {
                    log.info("Update home: " + serverVersion + ", download file " + jarFileName + " succeed")
                    eventPublisher.publishEvent(
                        UpdateMessageEvent(
                            Message(
                                key = "HomeUpdateTitle",
                                group = "HomeUpdateProgress",
                                message = "正在更新程序",
                                messageType = MessageType.LOADING
                            ),
                            Message(
                                key = "HomeUpdateProgress",
                                group = "HomeUpdateProgress",
                                message = ((index + 1.0) / launchCfg.classPath.size).toString(),
                                messageType = MessageType.PROGRESS
                            )
                        )
                    )
                }
            }

            log.info("start to rename newUpdateDir ${settingService.workingDir}\\Update\\$serverVersion")
            // An existing folder for the same version is deleted first, so the rename has a free
            // target.
            val newUpdateDir = File(settingService.workingDir + "\\Update\\" + serverVersion.toString())
            if (newUpdateDir.exists()) {
                log.warn("Target directory already exists, deleting: ${newUpdateDir.absolutePath}")
                newUpdateDir.deleteRecursively()
            }
            
            // renameTo returns false when the move cannot be done in place; the fallback then
            // copies the tree and deletes the temp folder.
            if (!tempDir.renameTo(newUpdateDir)) {
                log.warn("renameTo failed, copying instead...")
                tempDir.copyRecursively(newUpdateDir, true)
                tempDir.deleteRecursively()
            }

            log.info("newUpdateDir is ${newUpdateDir.absolutePath}")
            
            // HKEY_CURRENT_USER holds the UpdateDir value that points at the new folder; the key
            // is created first when it is absent.
            if (!Advapi32Util.registryKeyExists(
                    WinReg.HKEY_CURRENT_USER,
                    "Software\\Uni-Colour\\JoySpaceHome"
                )
            ) {
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "Software\\Uni-Colour\\JoySpaceHome")
            }
            Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER,
                "Software\\Uni-Colour\\JoySpaceHome",
                "UpdateDir",
                newUpdateDir.absolutePath
            )
            systemService.initialized = true
            // current.txt holds only the version number of the newest installed update.
            File(settingService.workingDir + "\\Update\\current.txt").writeText(serverVersion.toString())

            // 清理旧的更新目录（如果存在）
            // The Update folder as named above (newUpdateDir's parent where "\\" separates names).
            val updateDirs = File(settingService.workingDir + "\\Update").listFiles()
            if (updateDirs != null) {
                for (updateDir in updateDirs) {
                    // Every other directory under Update, older versions included, is removed once
                    // the new one is in place.
                    if (updateDir.isDirectory && updateDir != newUpdateDir) {
                        // 排除名称以 .downloading. 加当前时间戳结尾的临时目录
                        if (!updateDir.name.endsWith(".downloading.${System.currentTimeMillis()}")) {
                            log.info("Deleting old update directory: ${updateDir.absolutePath}")
                            updateDir.deleteRecursively()
                        }
                    }
                }
            }

            // The restart runs on the scheduler two seconds later, after this method and its
            // finally block have returned.
            taskScheduler.schedule({
                log.info("Update home, version: " + serverVersion + " done. Restarting application...")
                systemService.restartApplication()
            }, (Date(System.currentTimeMillis() + 2000)))
        } catch (e: Exception) {
            log.error("Update home failed, version: $serverVersion", e)
            // Rethrown so that checkUpdate's pool task also prints the stack trace.
            throw e
        } finally {
            // 确保清理临时目录
            if (tempDir != null && tempDir.exists()) {
                log.info("Cleaning up temp directory: ${tempDir.absolutePath}")
                tempDir.deleteRecursively()
            }
        }
    }

    /**
     * Registers the five recurring jobs once, after injection; none of them are scheduled in
     * offline mode.
     */
    @PostConstruct
    fun initScheduled() {
        // 离线模式下跳过所有定时调度
        if (settingService.offlineMode) {
            return
        }
        
        systemService.settingService.apply {
            if (reportPrintStationInfoTime == 60) reportPrintStationInfoTime = 60
        }
        // 心跳
        taskScheduler.scheduleAtFixedRate({reportPrintStationInfo()}, systemService.settingService.reportPrintStationInfoTime.toLong() * 1000)
        // 广告和软件更新查询
        taskScheduler.scheduleAtFixedRate({printStationQuery()}, 60000L)
        // 更新订单状态
        taskScheduler.scheduleAtFixedRate({updatePrintOrderStatusToServer()}, 60000L)
        // 每1秒刷新订单处理信息
        taskScheduler.scheduleWithFixedDelay({updatePrintOrderDisplay()}, 1000L)
        // Fixed delay, unlike fixed rate, keeps task polls from overlapping when one poll runs
        // longer than TASK_POLL_INTERVAL_MS.
        taskScheduler.scheduleWithFixedDelay({ fetchPrintStationTasks(); }, TASK_POLL_INTERVAL_MS)
        
    }


    /**
     * Runs on the publishing thread. printStationQuery publishes this event itself after storing a
     * changed QR setting, so the nested query sees no change and does not publish again.
     */
    @EventListener
    fun onForceUpdateAdSet(event: ForceUpdateAdSetEvent) {
        adSetService.clearAdSetRecords()
        printStationQuery()
    }

    /**
     * 上报打印点信息，有订单处理中或处于 1:00-6:00 之间时跳过
     */
    fun reportPrintStationInfo() {
        // 有正在处理的订单时不上报
        val dealQuantity = printOrderService.homeDealOrderQuantity
        // Uses the same cap as task polling: with MAX_DEAL_QUANTITY at 1, any order in progress
        // suppresses the heartbeat.
        if (dealQuantity >= MAX_DEAL_QUANTITY) {
            log.warn("当前有正在处理的订单，暂不获取打印机信息。dealQuantity[" + dealQuantity + "] , return ...")
            return
        }
        // 获取当前时间
        val now = LocalTime.now()
        // 定义开始时间和结束时间
        val start = LocalTime.of(1, 0)
        val end = LocalTime.of(6, 0)
        // 判断当前时间是否在指定时间范围内
        val isInRange = now.isAfter(start) && now.isBefore(end)
        // isAfter and isBefore are exclusive, so exactly 01:00 and 06:00 still report, while 03:30
        // is skipped.
        if (!isInRange && systemService.initialized && printStationService.isLoggedIn) {
            printStationService.reportPrintStationInfo()
        }
    }

}
