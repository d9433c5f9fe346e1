package com.evtazo.joyspace.home.dto

class GetTemplateFileUrlQueryResult {
    // 返回模板文件的URL
    var getTemplateFileUrl: String? = null

    /**
     * The empty constructor leaves the URL null until it is set.
     */
    constructor()

    constructor(getTemplateFileUrl: String?) {
        this.getTemplateFileUrl = getTemplateFileUrl
    }
}
