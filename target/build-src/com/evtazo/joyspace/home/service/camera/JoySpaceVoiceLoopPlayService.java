package com.evtazo.joyspace.home.service.camera;

/**
 * Set the file address before startVoice. Playback repeats until stopVoice is called.
 */
public interface JoySpaceVoiceLoopPlayService {

    /**
     * 设置要播放的音频文件地址
     */
    void setVoiceFileAddress(String voiceFileAddress);

    /**
     * 开始循环播放声音
     */
    void startVoice();

    /**
     * 停止循环播放声音
     */
    void stopVoice();
}
