package com.evtazo.joyspace.home.service

/**
 * Most settings are mutable. uuid, printSizeGrow, disableDeletePrintOrderFiles, idPhotoOptimize,
 * workingDirEditable, printStationLoginSequence and the two getter-only defaults are read-only.
 * offlineSessionId is built from uuid, so uuid abc gives offline-session-abc.
 */
interface SettingService {

    /**
     * 本打印机站点的UUID
     */
    val uuid: String

    /**
     * Can be changed at run time, unlike defaultServerUrl, which has only a getter.
     */
    var serverUrl: String

    var workingDir: String

    var allRefine: Boolean

    var refinedImgDir: String

    var refinedImgMessage: String

    var customizedProductDir: String

    var customizedProductMessage: String

    /**
     * 打印机类型
     *
     * @see PrinterType
     */
    var printerType: String

    /**
     * 照片打印机编号
     */
    var printerName: String

    /**
     * 文档打印机编号
     */
    var printerNameDoc: String

    /**
     * Offsets are held as strings, so callers must parse them before using them in arithmetic.
     */
    var printDocOffsetStartX: String

    var printDocOffsetStartY: String

    /**
     *  是否支持打印照片
     */
    var supportPrintPhoto: Boolean

    /**
     *  是否支持打印文档
     */
    var supportPrintDoc: Boolean

    /**
     *  是否支持相机
     */
    var supportCamera: Boolean

    /**
     *  相机分辨率
     */
    var cameraShotImageWidth: Int

    /**
     *  相机分辨率
     */
    var cameraShotImageHeight: Int

    /**
     *  打印机离线检查 false:在线检查  true:非在线检查
     */
    var disablePrinterOfflineCheck: Boolean

    /**
     *  在主页上显示打印机的状态信息
     */
    var disableMediaCounterShow: Boolean

    var autoDelOrderAfterPrint: Boolean

    var autoMini: Boolean

    var iccFilePath: String

    var iccFileType: String

    /**
     * 这里是以cm为单位的尺寸
     */
    val printSizeGrow: Double

    var defaultIccFileName: String

    /**
     * Held as a string rather than a Boolean, like blackAndWhite and multiScreen.
     */
    var showQrCode: String

    var blackAndWhite: String

    /**
     *  图片修复
     */
    var imageOptimizeMode: String

    var colorMode: String

    var printStationId: Int

    /**
     *  打印机密码
     */
    var printStationPassword: String

    /**
     *  设置本地的订单文件是否删除。 false：删除  true: 不删除
     */
    val disableDeletePrintOrderFiles: Boolean

    /**
     * A string, matching the sharpen parameter of processImageFile.
     */
    var idPhotoSharpen: String

    val idPhotoOptimize: Boolean

    /**
     * 32位的电脑才能使用
     */
    val workingDirEditable: Boolean

    /**
     * 0为先server后QRCode
     * 1为先QRCode后server
     */
    val printStationLoginSequence: Int

    /**
     * 修改二维码模式  false为显示送积分二维码;true为显示动态二维码
     */
    var useParameterQrCode:Boolean

    /**
     * 是否为多屏显示模式
     */
    var multiScreen:String

    /**
     * 打印机最多处理订单的数量
     * 1~3
     */
    var maxDealPrintOrderQuantity:Int

    var displayConsumablesInformation:String

    /**
     * 是否使用本地拍照
     */
    var takePhotoTool:Boolean
    /**
     * 相机类型
     */
    var cameraType:String
    /**
     * 是否有半身模板
     */
    var isHalf:Boolean
    /**
     * 注册时上传到服务器的相机名称
     */
    var joyspaceCameraName:String
    /**
     * 是否使用显示测量身高工具
     */
    var peopleFrameTool:Boolean
    /**
     * 半身到全身的显示时间
     */
    var halfToFullTime:Int
    /**
     * 拍照前无操作倒计时
     */
    var longTimeToTakePhoto:Int
    var photoMarginTop:Int
    var photoMarginRight:Int
    var photoMarginBottom:Int
    var photoMarginLeft:Int
    /**
     * 调节磨皮
     */
    var beautySmoothing:Int
    /**
     * 调节美白
     */
    var beautyWhitening:Int
    /**
     * 调节亮度
     */
    var beautyBrightness:Int
    /**
     * 调节对比
     */
    var beautyContrast:Float
    /**
     * 调节清晰
     */
    var beautySharpen:Int
    /**
     * 调节饱和
     */
    var beautySaturation:Float

    /**
     * 打印站点延迟拍照最大时间
     */
    var takePhotoDelay:Int

    /**
     * 相机显示方向
     */
    var cameraOrientation:String

    var docPrinterPaperAllowance:Int

    var reportPrintStationInfoTime:Int

    /**
     * This is an interface default, so every implementation returns this URL unless it overrides
     * the getter.
     */
    val defaultServerUrl: String
        get() = "https://printserver.example"

    /**
     * 是否进入离线模式
     */
    var offlineMode: Boolean

    /**
     * 获取离线模式的专用sessionId
     *
     * @return 离线模式的专用sessionId
     */
    val offlineSessionId: String
        get() = "offline-session-$uuid"

    /**
     * 是否允许离线情况下打印位置文件
     */
    var offlineAllowLocalPrint: Boolean

    /**
     * 是否有足够的本地配置文件，并且没过期
     */
    var isLicenseValid: Boolean

    /**
     * 此设备授权注册的手机号码
     */
    var licensedPhone: String?

    /**
     * 此设备授权注册的顾客姓名
     */
    var licensedUserName: String?

    /**
     * 此设备授权注册的顾客类型
     */
    var licensedUserType: String?

    /**
     * 设备唯一编号，GUID
     */
    var deviceId: String

    /**
     * 离线服务器ip地址上传时间
     */
    var offlineIpUploadDate:String

}
