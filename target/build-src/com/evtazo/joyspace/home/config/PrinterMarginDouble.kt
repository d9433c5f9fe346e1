package com.evtazo.joyspace.home.config

/**
 * 打印边距配置类（毫米单位，保留1位小数）
 *
 * 用户直接输入毫米单位值，最多保留1位小数（精度0.1毫米）
 *
 * @property top 上边距（单位：毫米，精度0.1）
 * @property right 右边距（单位：毫米，精度0.1）
 * @property bottom 下边距（单位：毫米，精度0.1）
 * @property left 左边距（单位：毫米，精度0.1）
 */
data class PrinterMarginDouble(
    val top: Double = 0.0,
    val right: Double = 0.0,
    val bottom: Double = 0.0,
    val left: Double = 0.0
) {
    /**
     * 转换为 PrinterMargin（内部使用0.1毫米单位）
     * 将毫米单位乘以10转换为内部存储单位
     */
    fun toIntMargin(): PrinterMargin {
        // Rounds to the nearest tenth of a millimetre; Math.round gives a Long, narrowed to Int.
        // For example, 1.46 mm becomes 15.
        return PrinterMargin(
            Math.round(top * 10).toInt(),
            Math.round(right * 10).toInt(),
            Math.round(bottom * 10).toInt(),
            Math.round(left * 10).toInt()
        )
    }

    override fun toString(): String {
        // Prints the raw doubles, unlike PrinterMargin, which converts from tenths.
        return "PrinterMarginDouble(top=${top}mm, right=${right}mm, bottom=${bottom}mm, left=${left}mm)"
    }
}
