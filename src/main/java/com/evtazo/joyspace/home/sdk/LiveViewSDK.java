/*
 * Wraps the native library in a JNA interface. loadDlls fills the volatile library field under a
 * lock. Every public method goes through library(), which throws IllegalStateException until
 * loading has happened, then passes the call straight to the native function and returns its code.
 */
package com.evtazo.joyspace.home.sdk;

import com.evtazo.joyspace.home.service.SettingService;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.File;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Binding to the camera's native live-view library (LiveViewSDK in <workingDir>/bin), which drives
 * the Canon camera through the maker's SDK. loadDlls() must run before the other calls.
 * Codes: 0 ok; InitializeSDK also answers 97 when no camera is connected and 1 when it fails.
 * A shot taken by TakePhotoAuto/TakePhotoFull is saved by the library as a new file in the
 * folder uniimg on drive c:.
 */
@Component
public class LiveViewSDK {

    private static final Logger log = LoggerFactory.getLogger(LiveViewSDK.class);

    /**
     * Serves both as the key of the extra search path and as the name JNA loads, so the two always
     * agree.
     */
    private static final String LIBRARY_NAME = "LiveViewSDK";

    /**
     * The native functions. GetLiveViewFrame returns a JPEG frame in a buffer the library owns
     * (valid until its next call, null when there is none) and sets size[0] to its length in
     * bytes, width[0]/height[0] to its size in pixels.
     */
    private interface LiveViewLibrary extends Library {
        int InitializeSDK();

        int TerminateSDK();

        int StartLiveView();

        int StopLiveView();

        Pointer GetLiveViewFrame(int[] size, int[] width, int[] height, int[] reserved);

        int TakePhotoAuto();

        int TakePhotoFull();
    }

    @Resource
    private SettingService settingService;

    /**
     * Volatile, so a thread that did not run loadDlls still sees the loaded proxy. It is written
     * once and never reset, not even by TerminateSDK.
     */
    private volatile LiveViewLibrary library;

    /**
     * Loads the native library from <workingDir>/bin once; later calls do nothing.
     */
    public synchronized void loadDlls() {
        if (library != null) {
            return;
        }
        File binDir = new File(settingService.getWorkingDir(), "bin");
        // Registers bin before loading, so JNA looks for the library there as well as on its usual
        // path.
        NativeLibrary.addSearchPath(LIBRARY_NAME, binDir.getAbsolutePath());
        library = Native.load(LIBRARY_NAME, LiveViewLibrary.class);
        log.info("LiveViewSDK loaded from {}", binDir.getAbsolutePath());
    }

    public int InitializeSDK() {
        return library().InitializeSDK();
    }

    public int TerminateSDK() {
        return library().TerminateSDK();
    }

    public int StartLiveView() {
        return library().StartLiveView();
    }

    public int StopLiveView() {
        return library().StopLiveView();
    }

    /**
     * Returns the current live-view frame as JPEG bytes, or an empty array when there is none.
     */
    public byte[] GetLiveViewFrame(int[] size, int[] width, int[] height, int[] reserved) {
        Pointer frame = library().GetLiveViewFrame(size, width, height, reserved);
        // A null frame or a length of 0 or less yields an empty array. The caller must pass arrays
        // of at least one element.
        if (frame == null || size[0] <= 0) {
            return new byte[0];
        }
        // Copies the bytes into a Java array, so the result stays valid after the library reuses
        // its buffer.
        return frame.getByteArray(0, size[0]);
    }

    public int TakePhotoAuto() {
        return library().TakePhotoAuto();
    }

    public int TakePhotoFull() {
        return library().TakePhotoFull();
    }

    private LiveViewLibrary library() {
        // Reads the field once into a local, so the check and the return see the same value.
        LiveViewLibrary loaded = library;
        if (loaded == null) {
            throw new IllegalStateException("LiveViewSDK is not loaded, call loadDlls() first");
        }
        return loaded;
    }
}
