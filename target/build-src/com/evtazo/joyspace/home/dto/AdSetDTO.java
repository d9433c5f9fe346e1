package com.evtazo.joyspace.home.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson skips JSON fields this class doesn't declare, so extra fields from the server never fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdSetDTO {
    /**
     * Defaults mean a field missing from the JSON reads as 0, "" or an empty list. An explicit
     * JSON null still goes through the setter and stores null.
     */
    private int id = 0;
    private String name = "";
    private String updateTime = "";
    private List<AdSetImageFileDTO> imageFiles = new ArrayList<>();
    private int joySpaceAdId = 0;
    private String joySpaceAdName = "";
    private String joySpaceAdUpdateTime = "";
    private List<AdSetImageFileDTO> joySpaceAdImageFiles = new ArrayList<>();
    private String uuid = "";

    public AdSetDTO() {
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    /**
     * Returns the live list, not a copy, so changes to it alter this DTO.
     */
    public List<AdSetImageFileDTO> getImageFiles() {
        return this.imageFiles;
    }

    public int getJoySpaceAdId() {
        return this.joySpaceAdId;
    }

    public String getJoySpaceAdName() {
        return this.joySpaceAdName;
    }

    public String getJoySpaceAdUpdateTime() {
        return this.joySpaceAdUpdateTime;
    }

    public List<AdSetImageFileDTO> getJoySpaceAdImageFiles() {
        return this.joySpaceAdImageFiles;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Stores the caller's list as is, null included.
     */
    public void setImageFiles(List<AdSetImageFileDTO> imageFiles) {
        this.imageFiles = imageFiles;
    }

    public void setJoySpaceAdId(int joySpaceAdId) {
        this.joySpaceAdId = joySpaceAdId;
    }

    public void setJoySpaceAdName(String joySpaceAdName) {
        this.joySpaceAdName = joySpaceAdName;
    }

    public void setJoySpaceAdUpdateTime(String joySpaceAdUpdateTime) {
        this.joySpaceAdUpdateTime = joySpaceAdUpdateTime;
    }

    public void setJoySpaceAdImageFiles(List<AdSetImageFileDTO> joySpaceAdImageFiles) {
        this.joySpaceAdImageFiles = joySpaceAdImageFiles;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
