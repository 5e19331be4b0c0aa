/*
 * Holds one file system subscription as five string fields with a plain getter and setter each,
 * and does no checks. It has the same mission, domain and data source fields as the archive
 * subscription but a folder instead of a file type. Any field left unset stays null and so matches
 * any value.
 */
package esa.egos.edds.db.model;

/**
 * A file system subscription; a null field matches any value in the selection.
 */
public class FsSubscription {
    private String id;

    private String mission;

    private String domain;

    private String dataSource;

    private String folder;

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

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
