package com.evtazo.joyspace.home.model.camera;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class ImageStorage {
}
