package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.model.JoySpaceProductPathPair;

import java.util.List;
import java.util.Timer;

import javafx.scene.layout.Pane;

public interface ProductMainService {

    void init();

    /**
     * The flags are boxed Booleans and the caller supplies the Timer.
     */
    void loadGreetingCardProduct(Pane pane, Boolean needHide, Boolean isStart, Timer timer);

    List<JoySpaceProductPathPair<Long, String>> getProductListByFileDir(String strFileAddress);
}
