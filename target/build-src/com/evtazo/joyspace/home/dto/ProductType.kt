package com.evtazo.joyspace.home.dto

/**
 * Codes are looked up by value, not ordinal. They are not contiguous, and WEB_ARTICLES (18) is
 * declared after higher codes.
 */
enum class ProductType(val value:Int, val dispName:String, val directPrint:Boolean) {
    PHOTO (0, "普通照片", true),
    ID_PHOTO(1, "证件照", true),
    TEMPLATE(2, "模板拼图", true),
    ALBUM(3, "相册", false),
    SCENE(4, "相册单页", false),  //SCENE是指相册上的单页
    DIY(5, "定制产品", false),
    DESK_CALENDAR(6, "台历", true),
    DOCUMENT(7, "文档", true),
    ARTICLE(8, "艺术微喷", true),
    PHOTOGRAPHY(9, "摄影作品", true),
    POSTER(10, "海报", true),
    ADD_LOMO(11, "LOMO照片", true),
    BOOKMARK(12, "书签照片", true),
    COPY(13, "复印件", true),
    PHOTO_FRAME(14, "相框台卡", true),
    OFFLINE_PRODUCT(15, "实物产品", true),
    DOC_PIC(16, "文档拼图", true),
    CD_BURN(17, "光盘刻录", true),
    IP_TEMPLATE(22, "IP模板", true),
    AI_PALACE(26, "故宫AI", true),//故宫AI
    AI_COMMON(27, "通用AI", true),//通用AI
    WEB_ARTICLES(18,"网页文章",true),
    ;

    companion object {
        fun isDirectPrintProduct(productType: Int) : Boolean {
            for(type in ProductType.values()) {
                if(type.value == productType) {
                    return type.directPrint
                }
            }

            // Codes with no matching entry are treated as direct-print.
            return true
        }

        fun isDIYProduct(productType: Int) : Boolean {
            return productType == DIY.value
        }

        fun isCDProduct(productType: Int) : Boolean {
            return productType == CD_BURN.value
        }

        fun isDocumentPrinter(productType: Int) : Boolean {
            return productType == DOCUMENT.value || productType == COPY.value || productType == DOC_PIC.value || productType == ProductType.WEB_ARTICLES.value
        }

        /***
         * @param: productType 产品类型
         * @param: printerType 打印机类型
         */
        fun notScale(productType: Int,printerType:String) : Boolean {
            //非photome打印机时，普通照片、海报、相框台卡不缩放
            if(!printerType.equals("photome",true) && (productType == PHOTO.value || productType == POSTER.value ||
                productType == PHOTO_FRAME.value)) {
                // printerType is compared to "photome" ignoring case. On photome printers these
                // three types fall through to the document check.
                return true
            }

            if (isDocumentPrinter(productType))
                return true

            return false
        }

        /**
         * @param: productType 产品类型
         * @param: printerType 打印机类型
         */
        fun notScaleByUserImage(productType: Int,printerType:String) : Boolean {
            //非photome打印机时，普通照片、海报、相框台卡不缩放
            if(!printerType.equals("photome",true) && (productType == PHOTO.value || productType == POSTER.value ||
                            productType == PHOTO_FRAME.value)) {
                return true
            }

            // Unlike notScale, DOC_PIC and WEB_ARTICLES are not listed here, so they return false.
            if (productType == DOCUMENT.value || productType == COPY.value)
                return true

            return false
        }


        fun getProductShowName(productType: Int):String {
            for(type in ProductType.values()) {
                if(type.value == productType) {
                    return type.dispName
                }
            }

            // Unknown codes get this generic name instead of failing.
            return "照片"

        }

    }
}
