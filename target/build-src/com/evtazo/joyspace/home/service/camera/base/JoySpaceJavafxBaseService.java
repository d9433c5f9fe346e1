package com.evtazo.joyspace.home.service.camera.base;

/**
 * Loads FXML views into the main stage and steps back through them.
 */
public interface JoySpaceJavafxBaseService {
    void initJavafFxXml(String javafxStr);
    void setVoice(String s);

    void returnUpperLevel();
    void returnLowerLevel();
    void returnFirstScene();
}
