package com.evtazo.joyspace.home.model;

/**
 * Cut parameters of a camera shot (Camera.cutParamA4, cutParamCardId). Nothing reads them yet.
 */
public class CutParam {
}
