package com.evtazo.joyspace.home.service.camera;

import com.evtazo.joyspace.home.model.PictureInformation;

import java.awt.Color;
import java.awt.image.BufferedImage;

public interface PreviewPhotoService {

    void init();

    PictureInformation getClipData(String url, Double imageWidth, Double imageHeight, Integer imageType);

    PictureInformation getTemplateUserImageSize(String address, Integer needNum);

    /**
     * Color here is java.awt.Color, to match the BufferedImage result. The parameters are boxed,
     * so the signature admits null.
     */
    BufferedImage getBackGroundBufferedImage(Integer needNum, Integer isStickerModel, Color needColor, Boolean hasNoPhoto);

    void queryOrdreIsPayed(String orderId);

    void printLocalOrder(String orderId);
}
