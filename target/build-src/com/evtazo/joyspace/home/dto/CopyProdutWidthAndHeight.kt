package com.evtazo.joyspace.home.dto

class CopyProdutWidthAndHeight {

    companion object {
        /**
         * A4 in millimetres; at 360 px/inch that is about 2976 × 4209 px.
         */
        const val width: Double = 210.0
        const val height: Double = 297.0

        /** 打印分辨率（px/inch） */
        const val printResolution: Int = 360
    }
}
