/*
 * Holds one request row as boxed fields, each with a getter and setter that store the value
 * unchanged, so any column may be null. A null completion time, for instance, is what the
 * example's "completion_time is null" condition selects. The row has two identifiers: the Integer
 * id and the String requestId.
 */
package esa.egos.edds.db.model;

/**
 * One row of the request table, without its large columns (see RequestWithBLOBs).
 * id is the generated tracking number; the times are microseconds since the epoch.
 */
public class Request {
    /**
     * Integer tracking number. This, not the String requestId, is the value
     * ScheduledJobMappingsKey.requestId carries, since both are Integer.
     */
    private Integer id;

    /**
     * String identifier, filtered in RequestExample by equality, like or an in-list.
     */
    private String requestId;

    private String requestType;

    private String requestSubType;

    private String mission;

    private String domain;

    private String datasource;

    private String username;

    private String userRole;

    private Integer priority;

    private String currentState;

    /**
     * Microseconds, so a java.util.Date d corresponds to d.getTime() * 1000. For example, 1,500 ms
     * after the epoch is stored as 1,500,000.
     */
    private Long creationTime;

    /**
     * Same microsecond unit. RequestExample offers both >= and < bounds on it, so a pair of them
     * brackets a half-open window.
     */
    private Long scheduledExecutionTime;

    /**
     * Same microsecond unit. It stays null until set, and RequestExample can select that case with
     * andCompletionTimeIsNull.
     */
    private Long completionTime;

    /**
     * As an Integer it cannot exceed 2,147,483,647 (Integer.MAX_VALUE), and the example compares
     * it with Integer values.
     */
    private Integer sizeOfData;

    private Integer attemptsCount;

    private Integer samplesCount;

    private Integer filteredSamplesCount;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getRequestSubType() {
        return requestSubType;
    }

    public void setRequestSubType(String requestSubType) {
        this.requestSubType = requestSubType;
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

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public Long getScheduledExecutionTime() {
        return scheduledExecutionTime;
    }

    public void setScheduledExecutionTime(Long scheduledExecutionTime) {
        this.scheduledExecutionTime = scheduledExecutionTime;
    }

    public Long getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(Long completionTime) {
        this.completionTime = completionTime;
    }

    public Integer getSizeOfData() {
        return sizeOfData;
    }

    public void setSizeOfData(Integer sizeOfData) {
        this.sizeOfData = sizeOfData;
    }

    public Integer getAttemptsCount() {
        return attemptsCount;
    }

    public void setAttemptsCount(Integer attemptsCount) {
        this.attemptsCount = attemptsCount;
    }

    public Integer getSamplesCount() {
        return samplesCount;
    }

    public void setSamplesCount(Integer samplesCount) {
        this.samplesCount = samplesCount;
    }

    public Integer getFilteredSamplesCount() {
        return filteredSamplesCount;
    }

    public void setFilteredSamplesCount(Integer filteredSamplesCount) {
        this.filteredSamplesCount = filteredSamplesCount;
    }
}
