// Stand-in for bytedeco videoInput (Windows DirectShow video device listing).
package org.bytedeco.videoinput;

import org.bytedeco.javacpp.BytePointer;

/**
 * Stand-in for bytedeco's videoInput on hosts without Windows: DirectShow, which it lists the
 * video capture devices of, exists only on Windows, so this host has no such device. Only the
 * members the program calls.
 */
public class videoInput {

    public static int listDevices() {
        return 0;
    }

    public static BytePointer getDeviceName(int deviceID) {
        throw new IndexOutOfBoundsException("no DirectShow video device " + deviceID);
    }
}
