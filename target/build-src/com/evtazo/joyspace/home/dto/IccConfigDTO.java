package com.evtazo.joyspace.home.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON fields are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IccConfigDTO {
    private String printerModel = "";
    /**
     * Unlike the other fields this one defaults to null, so callers must null-check it.
     */
    private String osName = null;
    private String iccFileName = "";

    public IccConfigDTO() {
    }

    public String getPrinterModel() {
        return this.printerModel;
    }

    public String getOsName() {
        return this.osName;
    }

    public String getIccFileName() {
        return this.iccFileName;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setIccFileName(String iccFileName) {
        this.iccFileName = iccFileName;
    }

}
