/*
 * Holds the project-open event's values, each set separately, and sent as JSON together with the
 * id and date inherited from StatEventDTO; the class has setters only, so its fields are read
 * reflectively when StatManager passes it to Gson.
 */
package com.telsaria.studio.backend.stat;

import com.telsaria.studio.backend.model.SourceLanguage;

import java.util.List;

/**
 * The JSON body of the project-open event: the studio, IDE and machine, and the opened project's
 * anonymous id, platform version, language, sizes, databases and add-ons.
 */
public class OpenEventStatDTO extends StatEventDTO {
    private String studioVersion;
    private String os;
    private String jdk;
    private String ideaLicense;
    private List<String> addons;
    private String ideaVersion;
    private String ide;
    /**
     * These counts are primitives, so an event that never sets them still carries 0.
     */
    private int entitiesCount;
    private int screensCount;
    private List<String> databases;
    private String projectId;
    private String platformVersion;
    private SourceLanguage language;
    /**
     * Boxed, unlike the counts, so ram and screenDiagonal stay null until set; Gson by default
     * leaves null fields out, so such an event simply lacks those keys.
     */
    private Integer ram;
    private Double screenDiagonal;
    /**
     * StatManager fills this as width, " x ", height, for example "1920 x 1080".
     */
    private String screenResolution;

    public void setStudioVersion(String studioVersion) {
        this.studioVersion = studioVersion;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setJdk(String jdk) {
        this.jdk = jdk;
    }

    public void setIdeaLicense(String ideaLicense) {
        this.ideaLicense = ideaLicense;
    }

    public void setAddons(List<String> addons) {
        this.addons = addons;
    }

    public void setIdeaVersion(String ideaVersion) {
        this.ideaVersion = ideaVersion;
    }

    public void setIde(String ide) {
        this.ide = ide;
    }

    public void setEntitiesCount(int entitiesCount) {
        this.entitiesCount = entitiesCount;
    }

    public void setScreensCount(int screensCount) {
        this.screensCount = screensCount;
    }

    public void setDatabases(List<String> databases) {
        this.databases = databases;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setLanguage(SourceLanguage language) {
        this.language = language;
    }

    /**
     * Takes an int, so once called the field is never null again.
     */
    public void setRam(int ram) {
        this.ram = ram;
    }

    public void setScreenDiagonal(double screenDiagonal) {
        this.screenDiagonal = screenDiagonal;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }
}
