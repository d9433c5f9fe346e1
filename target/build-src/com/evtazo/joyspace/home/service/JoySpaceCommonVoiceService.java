package com.evtazo.joyspace.home.service;

/**
 * 语音接口
 */
public interface JoySpaceCommonVoiceService {

}
