/*
 * Keeps the application's settings in the per-user java.util.prefs node for SettingService's
 * package, reading each value on every get with a default and writing it on every set. Most
 * properties map one to one onto a key. A few derive their values: workingDir picks the fixed
 * drive with the most free space, creates a folder there and caches the result in memory, and two
 * output folders fall back to places under it. Setters for connection-related values clear the
 * print station service's session id, but only when the stored value actually changes. init runs
 * once after injection to drop keys this class no longer reads.
 */
package com.evtazo.joyspace.home.service.impl

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinNT
import com.evtazo.joyspace.home.service.PrintStationService
import com.evtazo.joyspace.home.service.SettingService
import com.evtazo.joyspace.home.util.Utils
import java.io.File
import java.util.UUID
import java.util.prefs.Preferences
import javax.annotation.PostConstruct
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class SettingServicePreferenceImpl : SettingService {
    private val log = LoggerFactory.getLogger(SettingServicePreferenceImpl::class.java)

    /**
     * Used only by setters that clear the session id; because it is lateinit, those setters throw
     * if they run before injection has finished.
     */
    @Autowired
    lateinit var printStationService: PrintStationService

    /**
     * Every key below lives in this single node, so key names must stay unique within it.
     */
    private val pref = Preferences.userNodeForPackage(SettingService::class.java)

    /**
     * Set on the first workingDir get or on any set, and never refreshed from pref afterwards, so
     * a working_dir value written to the node by other means is not seen while this instance
     * lives.
     */
    private var _workingDirCache: String? = null

    /**
     * Removes keys that no member here reads any more. Failures are only reported through
     * Utils.printStackTrace, so a preferences error never stops startup.
     */
    @PostConstruct
    private fun init() {
        try {
            pref.remove("print_resolution")
            pref.remove("print_size_grow_x")
            pref.remove("print_size_grow_y")
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Stored as text. An absent key reads as false, as does any text other than "true" (case
     * ignored). Because putBoolean would write the same text, this key stays readable with
     * getBoolean.
     */
    override var autoMini: Boolean
        get() {
            val itemValue = pref.get("auto_mini", "")
            return itemValue?.toBoolean() ?: false
        }
        set(value) {
            pref.put("auto_mini", "${value}")
        }

    /**
     * Generated lazily once and persisted, so later reads return the same value. Dashes are
     * stripped, so a value such as 1b4e28ba-2fa1-11d2-883f-0016d3cca427 is stored as the 32
     * characters 1b4e28ba2fa111d2883f0016d3cca427.
     */
    override val uuid: String
        get() {
            var uuid = pref.get("uuid", "")
            if (uuid == null || uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString().filter { it != '-' }
                pref.put("uuid", uuid)
            }
            return uuid
        }

    override var serverUrl: String
        get() {
            var ret = pref.get("server_url", "https://service.example")
            // A blank stored value, or the second URL compared here, is replaced by the default,
            // so that URL is never returned even if it was saved.
            if (ret == null || ret.isBlank() || ret == "https://staging.example") {
                ret = "https://service.example"
            }

            return ret
        }
        set(value) {
            // The old value is read before writing so a change can be detected. When the key is
            // absent, old reads as "", so the first non-empty set also clears the session.
            val old = pref.get("server_url", "")
            pref.put("server_url", value)
            if (old != value) {
                printStationService.clearSessionId()
            }
        }

    override var workingDir: String
        get() {
            // A cached value, including an empty one, is returned without looking at pref or the
            // disks again.
            val cache = _workingDirCache
            if (cache != null) {
                return cache
            }

            var workingDir = pref.get("working_dir", "")

            // A stored path is trusted as is, without checking that it still exists. The drive
            // search runs only when nothing is stored.
            if (workingDir == null || workingDir.isEmpty()) {
                // 获取第一个可用的磁盘主目录
                val leaveSpaceList = mutableListOf<Pair<String, WinNT.LARGE_INTEGER>>()
                // 遍历所有磁盘
                for (drive in Kernel32Util.getLogicalDriveStrings()) {
                    // Only fixed drives are considered. Logical drive strings are roots such as
                    // C:\ and are used both for the type query and as the parent folder below.
                    if (Kernel32.INSTANCE.GetDriveType(drive) == Kernel32.DRIVE_FIXED) {
                        // 当前盘符为磁盘
                        val freeSpace = WinNT.LARGE_INTEGER()
                        // The second argument receives the free bytes available to the calling
                        // user. The call's result is not checked, so on failure the value keeps
                        // whatever the new LARGE_INTEGER held.
                        Kernel32.INSTANCE.GetDiskFreeSpaceEx(drive, freeSpace, null, null)
                        leaveSpaceList.add(Pair(drive, freeSpace))
                    }
                }

                // Sorting puts the drive with the most free space first. For example, C: with 10
                // GB free and D: with 200 GB free gives the order D:, C:.
                if (leaveSpaceList.size > 1) {
                    leaveSpaceList.sortWith(DriveFreeSpaceComparator())
                }

                // Drives are tried in that order, and the first one that already has the folder or
                // can create it wins. An existing folder on a drive with less space is used only
                // if every earlier drive lacks the folder and fails to create it.
                for (drive in leaveSpaceList) {
                    val dir = File(drive.first, "JoySpaceHomeWorkingDir")
                    if (dir.exists()) {
                        workingDir = dir.absolutePath
                        pref.put("working_dir", workingDir)
                        break
                    }

                    try {
                        // mkdir reports ordinary failures by returning false, which moves on to
                        // the next drive. Exceptions are logged and also move on to the next
                        // drive.
                        if (dir.mkdir()) {
                            workingDir = dir.absolutePath
                            pref.put("working_dir", workingDir)
                            break
                        }
                    } catch (e: Exception) {
                        log.error("error create working dir : " + e)
                    }
                }
            }

            // If no drive produced a folder, workingDir is still empty and that empty value is
            // cached, so later gets do not search again until the setter runs.
            _workingDirCache = workingDir

            return workingDir
        }
        set(value) {
            // Neither validated nor created here; it replaces both the stored value and the cache.
            pref.put("working_dir", value)
            _workingDirCache = value
        }

    override var allRefine: Boolean
        get() {
            return pref.getBoolean("all_refine", false)
        }
        set(value) {
            pref.putBoolean("all_refine", value)
        }

    override var refinedImgDir: String
        get() {
            // The fallback is worked out from workingDir on each call and never stored, so it
            // follows later workingDir changes. For example, D:\JoySpaceHomeWorkingDir becomes
            // D:\JoySpaceHomeWorkingDir\refined.
            var dir = pref.get("refined_img_dir", "")
            if (dir == "") {
                dir = workingDir + File.separator + "refined"
            }
            return dir
        }
        set(value) {
            pref.put("refined_img_dir", value)
        }

    override var refinedImgMessage: String
        get() {
            // The default text contains the literal <ORDER_ID> token, and nothing in this class
            // replaces it.
            return pref.get("refined_img_message", "精修图片已下载，订单编号为<ORDER_ID>")
        }
        set(value) {
            pref.put("refined_img_message", value)
        }

    override var customizedProductDir: String
        get() {
            // Same fallback rule as refinedImgDir, using the customizedProduct subfolder.
            var dir = pref.get("customized_product_dir", "")
            if (dir == "") {
                dir = workingDir + File.separator + "customizedProduct"
            }
            return dir
        }
        set(value) {
            pref.put("customized_product_dir", value)
        }

    override var customizedProductMessage: String
        get() {
            return pref.get("customized_product_message", "定制产品打印图片已生成，订单编号为<ORDER_ID>")
        }
        set(value) {
            pref.put("customized_product_message", value)
        }

    override var printerType: String
        get() {
            return pref.get("printer_type", "")
        }
        set(value) {
            pref.put("printer_type", value)
        }

    override var printerName: String
        get() {
            return pref.get("printer_name", "")
        }
        set(value) {
            pref.put("printer_name", value)
        }

    override var printerNameDoc: String
        get() {
            return pref.get("printer_name_doc", "")
        }
        set(value) {
            pref.put("printer_name_doc", value)
        }

    override var printDocOffsetStartX: String
        get() {
            // Kept as raw text with an empty default; nothing here parses it as a number.
            return pref.get("print_doc_offset_start_x", "")
        }
        set(value) {
            pref.put("print_doc_offset_start_x", value)
        }

    override var printDocOffsetStartY: String
        get() {
            return pref.get("print_doc_offset_start_y", "")
        }
        set(value) {
            pref.put("print_doc_offset_start_y", value)
        }

    override var supportPrintPhoto: Boolean
        get() {
            return pref.getBoolean("support_print_photo", true)
        }
        set(value) {
            pref.putBoolean("support_print_photo", value)
        }

    override var supportPrintDoc: Boolean
        get() {
            return pref.getBoolean("support_print_doc", false)
        }
        set(value) {
            pref.putBoolean("support_print_doc", value)
        }

    override var supportCamera: Boolean
        get() {
            return pref.getBoolean("support_camera", false)
        }
        set(value) {
            pref.putBoolean("support_camera", value)
        }

    override var cameraShotImageWidth: Int
        get() {
            return pref.getInt("camera_shot_image_width", 2592)
        }
        set(value) {
            pref.putInt("camera_shot_image_width", value)
        }

    override var cameraShotImageHeight: Int
        get() {
            return pref.getInt("camera_shot_image_height", 1944)
        }
        set(value) {
            pref.putInt("camera_shot_image_height", value)
        }

    override var disablePrinterOfflineCheck: Boolean
        get() {
            return pref.getBoolean("disable_printer_offline_check", false)
        }
        set(value) {
            pref.putBoolean("disable_printer_offline_check", value)
        }

    override var disableMediaCounterShow: Boolean
        get() {
            return pref.getBoolean("disable_media_counter_show", true)
        }
        set(value) {
            pref.putBoolean("disable_media_counter_show", value)
        }

    override var showQrCode: String
        get() {
            // These mode-like settings are free text; nothing here checks the stored value against
            // a fixed set.
            return pref.get("show_qr_code", "BOTTOM_LEFT")
        }
        set(value) {
            pref.put("show_qr_code", value)
        }

    override var blackAndWhite: String
        get() {
            return pref.get("black_and_white", "NORMAL")
        }
        set(value) {
            pref.put("black_and_white", value)
        }

    override var imageOptimizeMode: String
        get() {
            return pref.get("image_optimize_mode", "NORMAL")
        }
        set(value) {
            pref.put("image_optimize_mode", value)
        }

    override var colorMode: String
        get() {
            return pref.get("color_mode", "NORMAL")
        }
        set(value) {
            pref.put("color_mode", value)
        }

    override var iccFilePath: String
        get() {
            // The property name differs from its key icc_file_name; callers and stored data use
            // the key.
            return pref.get("icc_file_name", "")
        }
        set(value) {
            pref.put("icc_file_name", value)
        }

    override var iccFileType: String
        get() {
            return pref.get("icc_file_type", "DEFAULT")
        }
        set(value) {
            pref.put("icc_file_type", value)
        }

    override var defaultIccFileName: String
        get() {
            return pref.get("default_icc_file_name", "")
        }
        set(value) {
            pref.put("default_icc_file_name", value)
        }

    override val printStationLoginSequence: Int
        get() {
            // Read-only here: nothing in this class writes the key, so it reads 0 unless the key
            // was stored by other means.
            return pref.getInt("print_station_login_sequence", 0)
        }

    override var useParameterQrCode: Boolean
        get() {
            return pref.getBoolean("use_parameter_qr_code", true)
        }
        set(value) {
            pref.putBoolean("use_parameter_qr_code", value)
        }

    override var multiScreen: String
        get() {
            return pref.get("multi_screen", "")
        }
        set(value) {
            pref.put("multi_screen", value)
        }

    override var maxDealPrintOrderQuantity: Int
        get() {
            return pref.getInt("max_deal_print_order_quantity", 2)
        }
        set(value) {
            // Written as decimal text with put. getInt parses that same text, so the result
            // matches putInt; text that does not parse reads as the default 2.
            pref.put("max_deal_print_order_quantity", "$value")
        }

    override var displayConsumablesInformation: String
        get() {
            return pref.get("display_consumables_information", "Yes")
        }
        set(value) {
            pref.put("display_consumables_information", value)
        }

    override var docPrinterPaperAllowance: Int
        get() {
            return pref.getInt("doc_printer_paper_allowance", 0)
        }
        set(value) {
            // Same text-based storage as maxDealPrintOrderQuantity, with a default of 0.
            pref.put("doc_printer_paper_allowance", "$value")
        }

    override var takePhotoTool: Boolean
        get() {
            return pref.getBoolean("take_photo_tool", true)
        }
        set(value) {
            pref.putBoolean("take_photo_tool", value)
        }

    override var cameraType: String
        get() {
            return pref.get("camera_type", "佳能相机")
        }
        set(value) {
            pref.put("camera_type", value)
        }

    override var isHalf: Boolean
        get() {
            return pref.getBoolean("is_half", false)
        }
        set(value) {
            pref.putBoolean("is_half", value)
        }

    override var joyspaceCameraName: String
        get() {
            return pref.get("joyspace_camera_name", "")
        }
        set(value) {
            pref.put("joyspace_camera_name", value)
        }

    override var peopleFrameTool: Boolean
        get() {
            return pref.getBoolean("people_frame_tool", false)
        }
        set(value) {
            pref.putBoolean("people_frame_tool", value)
        }

    override var takePhotoDelay: Int
        get() {
            return pref.getInt("take_photo_delay", 5)
        }
        set(value) {
            pref.putInt("take_photo_delay", value)
        }

    override var cameraOrientation: String
        get() {
            return pref.get("camera_orientation", "相机横装")
        }
        set(value) {
            pref.put("camera_orientation", value)
        }

    override var reportPrintStationInfoTime: Int
        get() {
            return pref.getInt("report_print_station_info_time", 60)
        }
        set(value) {
            // Same text-based storage, so getInt reads it back; text that does not parse falls
            // back to 60.
            pref.put("report_print_station_info_time", "$value")
        }

    override var halfToFullTime: Int
        get() {
            return pref.getInt("half_to_full_time", 1500)
        }
        set(value) {
            pref.put("half_to_full_time", "$value")
        }

    override var longTimeToTakePhoto: Int
        get() {
            return pref.getInt("long_time_to_take_photo", 2000)
        }
        set(value) {
            pref.put("long_time_to_take_photo", "$value")
        }

    override var photoMarginTop: Int
        get() {
            return pref.getInt("photo_margin_top", 0)
        }
        set(value) {
            pref.putInt("photo_margin_top", value)
        }

    override var photoMarginRight: Int
        get() {
            return pref.getInt("photo_margin_right", 0)
        }
        set(value) {
            pref.putInt("photo_margin_right", value)
        }

    override var photoMarginBottom: Int
        get() {
            return pref.getInt("photo_margin_bottom", 0)
        }
        set(value) {
            pref.putInt("photo_margin_bottom", value)
        }

    override var photoMarginLeft: Int
        get() {
            return pref.getInt("photo_margin_left", 0)
        }
        set(value) {
            pref.putInt("photo_margin_left", value)
        }

    override var beautySmoothing: Int
        get() {
            return pref.getInt("beauty_smoothing", 0)
        }
        set(value) {
            pref.putInt("beauty_smoothing", value)
        }

    override var beautyWhitening: Int
        get() {
            return pref.getInt("beauty_whitening", 0)
        }
        set(value) {
            pref.putInt("beauty_whitening", value)
        }

    override var beautyBrightness: Int
        get() {
            return pref.getInt("beauty_brightness", 0)
        }
        set(value) {
            pref.putInt("beauty_brightness", value)
        }

    override var beautyContrast: Float
        get() {
            // Contrast and saturation are floats that default to 1.0, while the other beauty
            // values are ints that default to 0.
            return pref.getFloat("beauty_contrast", 1.0f)
        }
        set(value) {
            pref.putFloat("beauty_contrast", value)
        }

    override var beautySharpen: Int
        get() {
            return pref.getInt("beauty_sharpen", 0)
        }
        set(value) {
            pref.putInt("beauty_sharpen", value)
        }

    override var beautySaturation: Float
        get() {
            return pref.getFloat("beauty_saturation", 1.0f)
        }
        set(value) {
            pref.putFloat("beauty_saturation", value)
        }

    override var printStationId: Int
        get() {
            return pref.getInt("print_station_id", 0)
        }
        set(value) {
            // Integer comparison with the same default as the getter, so first setting 0 on an
            // absent key does not clear the session.
            val old = pref.getInt("print_station_id", 0)
            pref.putInt("print_station_id", value)
            if (old != value) {
                printStationService.clearSessionId()
            }
        }

    override var printSizeGrow: Double
        get() {
            // A single key, separate from the removed print_size_grow_x and print_size_grow_y
            // keys.
            return pref.getDouble("print_size_grow", 0.0)
        }
        set(value) {
            pref.putDouble("print_size_grow", value)
        }

    override var printStationPassword: String
        get() {
            return pref.get("print_station_password", "")
        }
        set(value) {
            // Same change detection as serverUrl: an absent key compares as "", so the first
            // non-empty set clears the session.
            val old = pref.get("print_station_password", "")
            pref.put("print_station_password", value)
            if (old != value) {
                printStationService.clearSessionId()
            }
        }

    override val disableDeletePrintOrderFiles: Boolean
        get() {
            return pref.getBoolean("disable_delete_print_order_files", false)
        }

    override var autoDelOrderAfterPrint: Boolean
        get() {
            return pref.getBoolean("auto_del_order_after_print", true)
        }
        set(value) {
            // old is parsed from text with a false fallback rather than the getter's default of
            // true. On an absent key, setting true therefore counts as a change and clears the
            // session, while setting false does not.
            val old = pref.get("auto_del_order_after_print", "").toBoolean()
            pref.put("auto_del_order_after_print", value.toString())
            if (old != value) {
                printStationService.clearSessionId()
            }
        }

    override var idPhotoSharpen: String
        get() {
            // The default is the literal text none, and the value is treated as free text.
            return pref.get("id_photo_sharpen", "none")
        }
        set(value) {
            pref.put("id_photo_sharpen", value)
        }

    override val idPhotoOptimize: Boolean
        get() {
            return pref.getBoolean("id_photo_optimize", false)
        }

    /**
     * Constant; never read from or written to pref.
     */
    override val workingDirEditable = true

    override var offlineMode: Boolean
        get() {
            return pref.getBoolean("offline_mode", false)
        }
        set(value) {
            // The log line is written on every set, even when the value does not change.
            pref.putBoolean("offline_mode", value)
            log.info("离线模式已" + (if (value) "启用" else "禁用"))
        }

    override var offlineAllowLocalPrint: Boolean
        get() {
            return pref.getBoolean("offline_allow_local_print", true)
        }
        set(value) {
            pref.putBoolean("offline_allow_local_print", value)
        }

    override var isLicenseValid: Boolean
        get() {
            return pref.getBoolean("is_license_valid", false)
        }
        set(value) {
            pref.putBoolean("is_license_valid", value)
        }

    override var licensedPhone: String?
        get() {
            // Never returns null, because an absent key yields the empty default. Preferences.put
            // throws NullPointerException for a null value, so callers of these nullable setters
            // must pass non-null text.
            return pref.get("license_phone", "")
        }
        set(value) {
            pref.put("license_phone", value)
        }

    override var licensedUserName: String?
        get() {
            return pref.get("license_user_name", "")
        }
        set(value) {
            pref.put("license_user_name", value)
        }

    override var licensedUserType: String?
        get() {
            return pref.get("license_user_type", "")
        }
        set(value) {
            pref.put("license_user_type", value)
        }

    override var deviceId: String
        get() {
            return pref.get("device_id", "")
        }
        set(value) {
            pref.put("device_id", value)
        }

    override var offlineIpUploadDate: String
        get() {
            // Stored as plain text with an empty default; nothing here sets or checks its format.
            return pref.get("offline_ip_upload_date", "")
        }
        set(value) {
            pref.put("offline_ip_upload_date", value)
        }
}
