package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.listener.DownloadListener;
import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.service.camera.base.JoySpaceJavafxBaseService;

import java.net.SocketTimeoutException;
import java.util.List;

public interface PreviewPhotoByControlsfxService extends JoySpaceJavafxBaseService {

    void init();

    /**
     * The loaders declare SocketTimeoutException, so every caller must handle a network timeout.
     */
    List<AiProduct> loadAiPorductMessage(boolean isSuccess) throws SocketTimeoutException;

    List<AiProduct> loadCardPorductMessage(boolean isSuccess) throws SocketTimeoutException;

    List<AiProduct> loadTemplatePorductMessage(boolean isSuccess, int productType) throws SocketTimeoutException;

    List<AiProduct> selectAiProductByGroupId(List<AiProduct> aiProductList);

    void downloadTemplateImage(String address, DownloadListener downloadListener);

    /**
     * Takes a long id and returns the product message as a String.
     */
    String findProductMessage(long productId);
}
