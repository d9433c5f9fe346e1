package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.model.Product;

/**
 * Unlike the page services here, this does not extend JoySpaceJavafxBaseService.
 */
public interface CameraCommonService {

    void closePage();

    void toHome();

    String templateDirAddress(Product product);

    String getCoverPic(Product product);
}
