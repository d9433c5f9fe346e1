package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.dto.AdSetDTO

import java.io.File

import javafx.stage.Stage

/**
 * 广告集服务接口
 */
interface AdSetService {
    
    /**
     * Nullable, so callers must handle having no current ad set.
     */
    val currentAdSet: AdSetDTO?

    /**
     * 启动广告集更新过程
     */
    fun startUpdateAdSet(adSetDTO: AdSetDTO)
    
    /**
     * 清除本地的广告集记录
     */
    fun clearAdSetRecords()
    
    /**
     * 显示幻灯片广告
     */
    fun showAdSlideShowStages(primaryStage: Stage?)
    
    /**
     * 获取广告集的存储目录
     */
    fun getAdSetDir(adSet: AdSetDTO): File
}
