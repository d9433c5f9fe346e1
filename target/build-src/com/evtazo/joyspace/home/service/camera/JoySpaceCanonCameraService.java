package com.evtazo.joyspace.home.service.camera;

public abstract interface JoySpaceCanonCameraService {

    public abstract int startCanonCamera();

    public abstract int stopCanonCamera();

    public abstract int startLiveView();

    public abstract int stopLiveView();

    /**
     * Width, height, size and format come back through arrays the caller supplies, alongside the
     * returned frame bytes.
     */
    public abstract byte[] getLiveViewFrame(int[] widthOut, int[] heightOut,
            int[] sizeOut, int[] formatOut);

    public abstract int takePhotoAuto();

    public abstract int takePhotoFull();

    public abstract boolean isRunning();

    public abstract boolean isReconnecting();
}
