package com.evtazo.joyspace.home.config

import java.util.prefs.Preferences
import org.slf4j.LoggerFactory

/**
 * 打印机边距配置管理类
 *
 * 该类用于管理不同打印机型号的默认打印边距配置，支持：
 * - 从 Java Preferences 持久化存储读取配置
 * - 如果未配置，使用内置的默认值
 * - 用户手动设置后自动保存到 Preferences
 *
 * 使用示例：
 * ```kotlin
 * // 获取默认边距
 * val margin = PrinterMarginConfig.getDefaultMargin(PrinterModel.U826)
 *
 * // 设置新的默认边距
 * PrinterMarginConfig.setDefaultMargin(PrinterModel.U826, PrinterMargin(5, 25, 5, 5))
 *
 * // 通过打印机型号代码获取边距
 * val margin = PrinterMarginConfig.getDefaultMarginByCode("U826")
 * ```
 */
object PrinterMarginConfig {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Java Preferences 实例，用于持久化存储配置
     */
    private val pref: Preferences = Preferences.userNodeForPackage(javaClass)

    /**
     * 内置的默认边距配置（作为初始默认值）
     */
    private val builtInDefaults: Map<PrinterModel, PrinterMargin> = mapOf(
        PrinterModel.U826 to PrinterMargin(top = 0, right = 10, bottom = 20, left = 27),
        PrinterModel.C617 to PrinterMargin(top = 16, right = 20, bottom = 14, left = 17),
        PrinterModel.CY to PrinterMargin(top = 16, right = 20, bottom = 14, left = 17)
    )

    /**
     * 获取指定打印机型号的默认打印边距
     *
     * 优先级：
     * 1. 从 Preferences 持久化存储中读取（用户之前设置的值）
     * 2. 如果 Preferences 中没有，使用内置的默认值
     *
     * @param model 打印机型号
     * @return 该型号打印机的默认边距配置
     */
    @JvmStatic
    fun getDefaultMargin(model: PrinterModel): PrinterMargin {
        // 优先从 Preferences 读取用户配置
        val key = "margin_${model.modelCode}_top"
        // Only the top key is tested. setDefaultMargin always writes all four, so any side missing
        // alongside it reads as 0.
        val savedTop = pref.get(key, null)

        if (savedTop != null) {
            // Preferences 中有用户配置，读取所有值
            val margin = PrinterMargin(
                top = pref.getInt("margin_${model.modelCode}_top", 0),
                right = pref.getInt("margin_${model.modelCode}_right", 0),
                bottom = pref.getInt("margin_${model.modelCode}_bottom", 0),
                left = pref.getInt("margin_${model.modelCode}_left", 0)
            )
            log.debug("从 Preferences 获取打印机 [{}] 默认边距: {}", model.modelCode, margin)
            return margin
        }

        // Preferences 中没有配置，使用内置默认值
        val margin = builtInDefaults[model] ?: PrinterMargin.empty()
        log.debug("使用内置默认值 - 打印机 [{}] 默认边距: {}", model.modelCode, margin)
        return margin
    }

    /**
     * 设置指定打印机型号的默认打印边距
     *
     * 用户手动保存边距后，会将配置持久化到 Preferences
     * 下次启动应用时会优先使用这些值
     *
     * @param model 打印机型号
     * @param margin 要设置的边距配置
     */
    fun setDefaultMargin(model: PrinterModel, margin: PrinterMargin) {
        // The top key also marks that a saved margin exists, for both getDefaultMargin and
        // hasDefaultMargin.
        pref.putInt("margin_${model.modelCode}_top", margin.top)
        pref.putInt("margin_${model.modelCode}_right", margin.right)
        pref.putInt("margin_${model.modelCode}_bottom", margin.bottom)
        pref.putInt("margin_${model.modelCode}_left", margin.left)

        log.info("设置打印机 [{}] 默认边距: {}", model.modelCode, margin)
    }

    /**
     * 获取指定打印机型号的默认打印边距（毫米单位，保留1位小数）
     *
     * @param model 打印机型号
     * @return 该型号打印机的默认边距配置（单位：毫米）
     */
    fun getDefaultMarginMM(model: PrinterModel): PrinterMarginDouble {
        return getDefaultMargin(model).toMillimeters()
    }

    /**
     * 设置指定打印机型号的默认打印边距（毫米单位）
     *
     * @param model 打印机型号
     * @param margin 要设置的边距配置（单位：毫米）
     */
    fun setDefaultMarginMM(model: PrinterModel, margin: PrinterMarginDouble) {
        // Values are rounded to 0.1 mm units before saving, so 2.34 mm is stored as 23.
        setDefaultMargin(model, margin.toIntMargin())
    }

    /**
     * 检查指定打印机型号是否有持久化的默认边距配置
     *
     * @param model 打印机型号
     * @return 如果有持久化配置返回 true，否则返回 false
     */
    fun hasDefaultMargin(model: PrinterModel): Boolean {
        return pref.get("margin_${model.modelCode}_top", null) != null
    }

    /**
     * 清除指定打印机型号的默认边距配置
     *
     * 这会让该型号恢复使用内置的默认值
     *
     * @param model 打印机型号
     */
    fun clearDefaultMargin(model: PrinterModel) {
        // Removing the top key alone is already enough to fall back to the built-in defaults.
        pref.remove("margin_${model.modelCode}_top")
        pref.remove("margin_${model.modelCode}_right")
        pref.remove("margin_${model.modelCode}_bottom")
        pref.remove("margin_${model.modelCode}_left")

        log.info("清除打印机 [{}] 默认边距配置", model.modelCode)
    }

    /**
     * 根据打印机型号代码字符串获取默认边距
     *
     * @param modelCode 打印机型号代码（如 "U826"、"C617"）
     * @return 打印机的默认边距配置，如果型号无效返回 null
     */
    fun getDefaultMarginByCode(modelCode: String): PrinterMargin? {
        // An unrecognised code returns null instead of throwing.
        val model = PrinterModel.fromString(modelCode) ?: return null
        return getDefaultMargin(model)
    }

    /**
     * 根据打印机型号代码字符串设置默认边距
     *
     * @param modelCode 打印机型号代码（如 "U826"、"C617"）
     * @param margin 要设置的边距配置
     * @return 如果型号有效返回 true，否则返回 false
     */
    fun setDefaultMarginByCode(modelCode: String, margin: PrinterMargin): Boolean {
        // When fromString yields null, nothing is written and false is returned.
        val model = PrinterModel.fromString(modelCode) ?: return false
        setDefaultMargin(model, margin)
        return true
    }
}
