package com.evtazo.joyspace.home.config

/**
 * 打印边距配置类
 *
 * 存储不同打印机型号的默认打印边距值（单位：0.1毫米）
 *
 * @property top 上边距
 * @property right 右边距
 * @property bottom 下边距
 * @property left 左边距
 */
data class PrinterMargin(
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0
) {
    /**
     * 转换为 PrinterMarginDouble（保留1位小数表示毫米）
     * 注意：输入单位都是0.1毫米，转换后保留1位小数，即 235 -> 23.5
     */
    fun toMillimeters(): PrinterMarginDouble {
        return PrinterMarginDouble(
            top / 10.0,
            right / 10.0,
            bottom / 10.0,
            left / 10.0
        )
    }

    override fun toString(): String {
        // Prints millimetres, so a stored left of 27 shows as 2.7mm.
        return "PrinterMargin(top=${top / 10.0}mm, right=${right / 10.0}mm, bottom=${bottom / 10.0}mm, left=${left / 10.0}mm)"
    }

    companion object {
        /**
         * 创建空的边距配置，所有值为0
         */
        fun empty(): PrinterMargin {
            // Same as PrinterMargin() with its defaults.
            return PrinterMargin(0, 0, 0, 0)
        }
    }
}
