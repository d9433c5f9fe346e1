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

/**
 * Stores every setting in one Java Preferences node, so values survive restarts and are kept per
 * operating-system user. Each getter returns its default when the key is absent.
 */
@Component
class SettingServicePreferenceImpl : SettingService {
    private val log = LoggerFactory.getLogger(SettingServicePreferenceImpl::class.java)

    @Autowired
    lateinit var printStationService: PrintStationService

    /**
     * The node is chosen by the package of SettingService, not of this class, so any code using
     * that package node sees the same keys.
     */
    private val pref = Preferences.userNodeForPackage(SettingService::class.java)

    /**
     * Holds the resolved working directory after the first call, so the drive scan runs at most
     * once per instance.
     */
    private var _workingDirCache: String? = null

    private val workingDirEditable = true

    /**
     * Runs once after injection and deletes these three keys on every start. A failure is only
     * printed, so the bean still comes up.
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

    override fun getAutoMini(): Boolean {
        // Stored as text: only "true", in any letter case, reads as true. An absent key gives ""
        // and therefore false.
        val itemValue = pref.get("auto_mini", "")
        return itemValue?.toBoolean() ?: false
    }

    override fun setAutoMini(value: Boolean) {
        pref.put("auto_mini", "${value}")
    }

    override fun getUuid(): String {
        // Generated on first read and persisted, so every later call and run returns the same id.
        // Removing the four dashes leaves 32 hex characters.
        var uuid = pref.get("uuid", "")
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString().filter { it != '-' }
            pref.put("uuid", uuid)
        }
        return uuid
    }

    override fun getServerUrl(): String {
        var ret = pref.get("server_url", "https://service.example")
        // A blank stored value and the one listed address both resolve to the default address.
        if (ret == null || ret.isBlank() || ret == "https://staging.example") {
            ret = "https://service.example"
        }

        return ret
    }

    override fun setServerUrl(value: String) {
        val old = pref.get("server_url", "")
        pref.put("server_url", value)
        // The session id is dropped only when the address actually changes; writing the same
        // address again keeps it.
        if (old != value) {
            printStationService.clearSessionId()
        }
    }

    override fun getWorkingDir(): String {
        // Answers from the cache before touching Preferences, so a value written to working_dir by
        // other means is not seen until setWorkingDir is called.
        val cache = _workingDirCache
        if (cache != null) {
            return cache
        }

        var workingDir = pref.get("working_dir", "")

        // With no stored directory, one is picked on a fixed local drive and persisted, so later
        // runs skip this search.
        if (workingDir == null || workingDir.isEmpty()) {
            // 获取第一个可用的磁盘主目录
            val leaveSpaceList = mutableListOf<Pair<String, WinNT.LARGE_INTEGER>>()
            // 遍历所有磁盘
            for (drive in Kernel32Util.getLogicalDriveStrings()) {
                // Only fixed drives qualify; removable, network and optical drives are skipped.
                if (Kernel32.INSTANCE.GetDriveType(drive) == Kernel32.DRIVE_FIXED) {
                    // 当前盘符为磁盘
                    val freeSpace = WinNT.LARGE_INTEGER()
                    Kernel32.INSTANCE.GetDiskFreeSpaceEx(drive, freeSpace, null, null)
                    leaveSpaceList.add(Pair(drive, freeSpace))
                }
            }

            if (leaveSpaceList.size > 1) {
                // Largest free space first. For example, C:\ with 20 GB and D:\ with 300 GB gives
                // D:\ then C:\.
                leaveSpaceList.sortWith(DriveFreeSpaceComparator())
            }

            for (drive in leaveSpaceList) {
                val dir = File(drive.first, "JoySpaceHomeWorkingDir")
                // An existing folder is reused as is, so losing the stored key still leads back to
                // the same directory.
                if (dir.exists()) {
                    workingDir = dir.absolutePath
                    pref.put("working_dir", workingDir)
                    break
                }

                try {
                    // mkdir returns false when it cannot create the folder, and the loop then
                    // moves on to the next drive.
                    if (dir.mkdir()) {
                        workingDir = dir.absolutePath
                        pref.put("working_dir", workingDir)
                        break
                    }
                } catch (e: Exception) {
                    // Logged and skipped, so one failing drive does not stop the search of the
                    // remaining ones.
                    log.error("error create working dir : " + e)
                }
            }
        }

        _workingDirCache = workingDir

        return workingDir
    }

    override fun setWorkingDir(value: String) {
        // The cache is updated with the key; otherwise getWorkingDir would keep returning the
        // earlier directory.
        pref.put("working_dir", value)
        _workingDirCache = value
    }

    override fun getAllRefine(): Boolean {
        return pref.getBoolean("all_refine", false)
    }

    override fun setAllRefine(value: Boolean) {
        pref.putBoolean("all_refine", value)
    }

    override fun getRefinedImgDir(): String {
        var dir = pref.get("refined_img_dir", "")
        // Empty means follow the working directory. With D:\JoySpaceHomeWorkingDir this yields
        // D:\JoySpaceHomeWorkingDir\refined, recomputed on each call, so it moves when the working
        // directory changes.
        if (dir == "") {
            dir = getWorkingDir() + File.separator + "refined"
        }
        return dir
    }

    override fun setRefinedImgDir(value: String) {
        pref.put("refined_img_dir", value)
    }

    override fun getRefinedImgMessage(): String {
        // The <ORDER_ID> token in the default text is returned literally here.
        return pref.get("refined_img_message", "精修图片已下载，订单编号为<ORDER_ID>")
    }

    override fun setRefinedImgMessage(value: String) {
        pref.put("refined_img_message", value)
    }

    override fun getCustomizedProductDir(): String {
        var dir = pref.get("customized_product_dir", "")
        // Same rule as the refined directory, using the folder name customizedProduct.
        if (dir == "") {
            dir = getWorkingDir() + File.separator + "customizedProduct"
        }
        return dir
    }

    override fun setCustomizedProductDir(value: String) {
        pref.put("customized_product_dir", value)
    }

    override fun getCustomizedProductMessage(): String {
        return pref.get("customized_product_message", "定制产品打印图片已生成，订单编号为<ORDER_ID>")
    }

    override fun setCustomizedProductMessage(value: String) {
        pref.put("customized_product_message", value)
    }

    override fun getPrinterType(): String {
        return pref.get("printer_type", "")
    }

    override fun setPrinterType(value: String) {
        pref.put("printer_type", value)
    }

    override fun getPrinterName(): String {
        return pref.get("printer_name", "")
    }

    override fun setPrinterName(value: String) {
        pref.put("printer_name", value)
    }

    override fun getPrinterNameDoc(): String {
        return pref.get("printer_name_doc", "")
    }

    override fun setPrinterNameDoc(value: String) {
        pref.put("printer_name_doc", value)
    }

    override fun getPrintDocOffsetStartX(): String {
        return pref.get("print_doc_offset_start_x", "")
    }

    override fun setPrintDocOffsetStartX(value: String) {
        pref.put("print_doc_offset_start_x", value)
    }

    override fun getPrintDocOffsetStartY(): String {
        return pref.get("print_doc_offset_start_y", "")
    }

    override fun setPrintDocOffsetStartY(value: String) {
        pref.put("print_doc_offset_start_y", value)
    }

    override fun getSupportPrintPhoto(): Boolean {
        return pref.getBoolean("support_print_photo", true)
    }

    override fun setSupportPrintPhoto(value: Boolean) {
        pref.putBoolean("support_print_photo", value)
    }

    override fun getSupportPrintDoc(): Boolean {
        return pref.getBoolean("support_print_doc", false)
    }

    override fun setSupportPrintDoc(value: Boolean) {
        pref.putBoolean("support_print_doc", value)
    }

    override fun getSupportCamera(): Boolean {
        return pref.getBoolean("support_camera", false)
    }

    override fun setSupportCamera(value: Boolean) {
        pref.putBoolean("support_camera", value)
    }

    override fun getCameraShotImageWidth(): Int {
        // The default 2592 x 1944 is a 4:3 frame of about 5.04 million pixels.
        return pref.getInt("camera_shot_image_width", 2592)
    }

    override fun setCameraShotImageWidth(value: Int) {
        pref.putInt("camera_shot_image_width", value)
    }

    override fun getCameraShotImageHeight(): Int {
        return pref.getInt("camera_shot_image_height", 1944)
    }

    override fun setCameraShotImageHeight(value: Int) {
        pref.putInt("camera_shot_image_height", value)
    }

    override fun getDisablePrinterOfflineCheck(): Boolean {
        return pref.getBoolean("disable_printer_offline_check", false)
    }

    override fun setDisablePrinterOfflineCheck(value: Boolean) {
        pref.putBoolean("disable_printer_offline_check", value)
    }

    override fun getDisableMediaCounterShow(): Boolean {
        return pref.getBoolean("disable_media_counter_show", true)
    }

    override fun setDisableMediaCounterShow(value: Boolean) {
        pref.putBoolean("disable_media_counter_show", value)
    }

    override fun getShowQrCode(): String {
        return pref.get("show_qr_code", "BOTTOM_LEFT")
    }

    override fun setShowQrCode(value: String) {
        pref.put("show_qr_code", value)
    }

    override fun getBlackAndWhite(): String {
        return pref.get("black_and_white", "NORMAL")
    }

    override fun setBlackAndWhite(value: String) {
        pref.put("black_and_white", value)
    }

    override fun getImageOptimizeMode(): String {
        return pref.get("image_optimize_mode", "NORMAL")
    }

    override fun setImageOptimizeMode(value: String) {
        pref.put("image_optimize_mode", value)
    }

    override fun getColorMode(): String {
        return pref.get("color_mode", "NORMAL")
    }

    override fun setColorMode(value: String) {
        pref.put("color_mode", value)
    }

    override fun getIccFilePath(): String {
        return pref.get("icc_file_name", "")
    }

    override fun setIccFilePath(value: String) {
        pref.put("icc_file_name", value)
    }

    override fun getIccFileType(): String {
        return pref.get("icc_file_type", "DEFAULT")
    }

    override fun setIccFileType(value: String) {
        pref.put("icc_file_type", value)
    }

    override fun getDefaultIccFileName(): String {
        return pref.get("default_icc_file_name", "")
    }

    override fun setDefaultIccFileName(value: String) {
        pref.put("default_icc_file_name", value)
    }

    override fun getPrintStationLoginSequence(): Int {
        // Read-only in this class; with no stored value it is 0.
        return pref.getInt("print_station_login_sequence", 0)
    }

    override fun getUseParameterQrCode(): Boolean {
        return pref.getBoolean("use_parameter_qr_code", true)
    }

    override fun setUseParameterQrCode(value: Boolean) {
        pref.putBoolean("use_parameter_qr_code", value)
    }

    override fun getMultiScreen(): String {
        return pref.get("multi_screen", "")
    }

    override fun setMultiScreen(value: String) {
        pref.put("multi_screen", value)
    }

    override fun getMaxDealPrintOrderQuantity(): Int {
        return pref.getInt("max_deal_print_order_quantity", 2)
    }

    override fun setMaxDealPrintOrderQuantity(value: Int) {
        // Written as text; getInt parses it back, so this reads the same as putInt would.
        pref.put("max_deal_print_order_quantity", "$value")
    }

    override fun getDisplayConsumablesInformation(): String {
        return pref.get("display_consumables_information", "Yes")
    }

    override fun setDisplayConsumablesInformation(value: String) {
        pref.put("display_consumables_information", value)
    }

    override fun getDocPrinterPaperAllowance(): Int {
        return pref.getInt("doc_printer_paper_allowance", 0)
    }

    override fun setDocPrinterPaperAllowance(value: Int) {
        // Stored as text like the other counts; getInt returns it as a number.
        pref.put("doc_printer_paper_allowance", "$value")
    }

    override fun getTakePhotoTool(): Boolean {
        return pref.getBoolean("take_photo_tool", true)
    }

    override fun setTakePhotoTool(value: Boolean) {
        pref.putBoolean("take_photo_tool", value)
    }

    override fun getCameraType(): String {
        return pref.get("camera_type", "佳能相机")
    }

    override fun setCameraType(value: String) {
        pref.put("camera_type", value)
    }

    override fun isHalf(): Boolean {
        return pref.getBoolean("is_half", false)
    }

    override fun setHalf(value: Boolean) {
        pref.putBoolean("is_half", value)
    }

    override fun getJoyspaceCameraName(): String {
        return pref.get("joyspace_camera_name", "")
    }

    override fun setJoyspaceCameraName(value: String) {
        pref.put("joyspace_camera_name", value)
    }

    override fun getPeopleFrameTool(): Boolean {
        return pref.getBoolean("people_frame_tool", false)
    }

    override fun setPeopleFrameTool(value: Boolean) {
        pref.putBoolean("people_frame_tool", value)
    }

    override fun getTakePhotoDelay(): Int {
        return pref.getInt("take_photo_delay", 5)
    }

    override fun setTakePhotoDelay(value: Int) {
        pref.putInt("take_photo_delay", value)
    }

    override fun getCameraOrientation(): String {
        return pref.get("camera_orientation", "相机横装")
    }

    override fun setCameraOrientation(value: String) {
        pref.put("camera_orientation", value)
    }

    override fun getReportPrintStationInfoTime(): Int {
        return pref.getInt("report_print_station_info_time", 60)
    }

    override fun setReportPrintStationInfoTime(value: Int) {
        pref.put("report_print_station_info_time", "$value")
    }

    override fun getHalfToFullTime(): Int {
        return pref.getInt("half_to_full_time", 1500)
    }

    override fun setHalfToFullTime(value: Int) {
        pref.put("half_to_full_time", "$value")
    }

    override fun getLongTimeToTakePhoto(): Int {
        return pref.getInt("long_time_to_take_photo", 2000)
    }

    override fun setLongTimeToTakePhoto(value: Int) {
        pref.put("long_time_to_take_photo", "$value")
    }

    override fun getPhotoMarginTop(): Int {
        return pref.getInt("photo_margin_top", 0)
    }

    override fun setPhotoMarginTop(value: Int) {
        pref.putInt("photo_margin_top", value)
    }

    override fun getPhotoMarginRight(): Int {
        return pref.getInt("photo_margin_right", 0)
    }

    override fun setPhotoMarginRight(value: Int) {
        pref.putInt("photo_margin_right", value)
    }

    override fun getPhotoMarginBottom(): Int {
        return pref.getInt("photo_margin_bottom", 0)
    }

    override fun setPhotoMarginBottom(value: Int) {
        pref.putInt("photo_margin_bottom", value)
    }

    override fun getPhotoMarginLeft(): Int {
        return pref.getInt("photo_margin_left", 0)
    }

    override fun setPhotoMarginLeft(value: Int) {
        pref.putInt("photo_margin_left", value)
    }

    override fun getBeautySmoothing(): Int {
        return pref.getInt("beauty_smoothing", 0)
    }

    override fun setBeautySmoothing(value: Int) {
        pref.putInt("beauty_smoothing", value)
    }

    override fun getBeautyWhitening(): Int {
        return pref.getInt("beauty_whitening", 0)
    }

    override fun setBeautyWhitening(value: Int) {
        pref.putInt("beauty_whitening", value)
    }

    override fun getBeautyBrightness(): Int {
        return pref.getInt("beauty_brightness", 0)
    }

    override fun setBeautyBrightness(value: Int) {
        pref.putInt("beauty_brightness", value)
    }

    override fun getBeautyContrast(): Float {
        return pref.getFloat("beauty_contrast", 1.0f)
    }

    override fun setBeautyContrast(value: Float) {
        pref.putFloat("beauty_contrast", value)
    }

    override fun getBeautySharpen(): Int {
        return pref.getInt("beauty_sharpen", 0)
    }

    override fun setBeautySharpen(value: Int) {
        pref.putInt("beauty_sharpen", value)
    }

    override fun getBeautySaturation(): Float {
        return pref.getFloat("beauty_saturation", 1.0f)
    }

    override fun setBeautySaturation(value: Float) {
        pref.putFloat("beauty_saturation", value)
    }

    override fun getPrintStationId(): Int {
        return pref.getInt("print_station_id", 0)
    }

    override fun setPrintStationId(value: Int) {
        // Same rule as the server address: a new station id clears the session id, and rewriting
        // the same id does not.
        val old = pref.getInt("print_station_id", 0)
        pref.putInt("print_station_id", value)
        if (old != value) {
            printStationService.clearSessionId()
        }
    }

    override fun getPrintSizeGrow(): Double {
        return pref.getDouble("print_size_grow", 0.0)
    }

    fun setPrintSizeGrow(value: Double) {
        pref.putDouble("print_size_grow", value)
    }

    override fun getPrintStationPassword(): String {
        return pref.get("print_station_password", "")
    }

    override fun setPrintStationPassword(value: String) {
        // A changed password likewise clears the session id; an unchanged one keeps it.
        val old = pref.get("print_station_password", "")
        pref.put("print_station_password", value)
        if (old != value) {
            printStationService.clearSessionId()
        }
    }

    override fun getDisableDeletePrintOrderFiles(): Boolean {
        return pref.getBoolean("disable_delete_print_order_files", false)
    }

    override fun getAutoDelOrderAfterPrint(): Boolean {
        return pref.getBoolean("auto_del_order_after_print", true)
    }

    override fun setAutoDelOrderAfterPrint(value: Boolean) {
        // Read as text and written with toString, the same "true"/"false" form that putBoolean
        // uses, so this value and the getter read the same stored text.
        val old = pref.get("auto_del_order_after_print", "").toBoolean()
        pref.put("auto_del_order_after_print", value.toString())
        if (old != value) {
            printStationService.clearSessionId()
        }
    }

    override fun getIdPhotoSharpen(): String {
        return pref.get("id_photo_sharpen", "none")
    }

    override fun setIdPhotoSharpen(value: String) {
        pref.put("id_photo_sharpen", value)
    }

    override fun getIdPhotoOptimize(): Boolean {
        return pref.getBoolean("id_photo_optimize", false)
    }

    /**
     * Constant in this class; no setter changes it.
     */
    override fun getWorkingDirEditable(): Boolean {
        return workingDirEditable
    }

    override fun getOfflineMode(): Boolean {
        return pref.getBoolean("offline_mode", false)
    }

    override fun setOfflineMode(value: Boolean) {
        pref.putBoolean("offline_mode", value)
        log.info("离线模式已" + (if (value) "启用" else "禁用"))
    }

    override fun getOfflineAllowLocalPrint(): Boolean {
        return pref.getBoolean("offline_allow_local_print", true)
    }

    override fun setOfflineAllowLocalPrint(value: Boolean) {
        pref.putBoolean("offline_allow_local_print", value)
    }

    override fun isLicenseValid(): Boolean {
        return pref.getBoolean("is_license_valid", false)
    }

    override fun setLicenseValid(value: Boolean) {
        pref.putBoolean("is_license_valid", value)
    }

    override fun getLicensedPhone(): String? {
        return pref.get("license_phone", "")
    }

    override fun setLicensedPhone(value: String?) {
        pref.put("license_phone", value)
    }

    override fun getLicensedUserName(): String? {
        return pref.get("license_user_name", "")
    }

    override fun setLicensedUserName(value: String?) {
        pref.put("license_user_name", value)
    }

    override fun getLicensedUserType(): String? {
        return pref.get("license_user_type", "")
    }

    override fun setLicensedUserType(value: String?) {
        pref.put("license_user_type", value)
    }

    override fun getDeviceId(): String {
        return pref.get("device_id", "")
    }

    override fun setDeviceId(value: String) {
        pref.put("device_id", value)
    }

    override fun getOfflineIpUploadDate(): String {
        return pref.get("offline_ip_upload_date", "")
    }

    override fun setOfflineIpUploadDate(value: String) {
        pref.put("offline_ip_upload_date", value)
    }
}
