package com.evtazo.joyspace.home.service

/**
 * Canon相机拍照服务接口
 */
interface CanonPhotoService {
    
    /**
     * 执行拍照操作
     */
    fun takePhoto()
}
