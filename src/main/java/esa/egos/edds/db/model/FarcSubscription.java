/*
 * Holds one archive subscription as five string fields with a plain getter and setter each, and
 * does no checks or conversion. An unset field stays null. A subscription built with only
 * setMission therefore matches any domain, data source and file type.
 */
package esa.egos.edds.db.model;

/**
 * An archive subscription; a null field matches any value in the general selection.
 */
public class FarcSubscription {
    private String id;

    private String mission;

    private String domain;

    private String dataSource;

    private String fileType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMission() {
        return mission;
    }

    public void setMission(String mission) {
        this.mission = mission;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
