package com.evtazo.joyspace.home.model;

public enum IsDownload {
    YES(1,"下载"),
    NO(2,"不下载"),
    DOWNLOAD_NO_PRINTER(3,"只下载不打印"),
    ;
    /**
     * name holds the int code and value the label; both are public and mutable.
     */
    public int name;
    public String value;

    private IsDownload(int name, String value) {
        this.name = name;
        this.value = value;
    }

}
