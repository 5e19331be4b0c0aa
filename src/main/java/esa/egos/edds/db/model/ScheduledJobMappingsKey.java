package esa.egos.edds.db.model;

/**
 * Maps a request (its tracking number) to the group id of its schedule.
 */
public class ScheduledJobMappingsKey {
    /**
     * Every request split from one schedule shares this value.
     */
    private Integer scheduledJobId;

    /**
     * Holds Request.id, the Integer tracking number, not the string Request.requestId.
     */
    private Integer requestId;

    public Integer getScheduledJobId() {
        return scheduledJobId;
    }

    public void setScheduledJobId(Integer scheduledJobId) {
        this.scheduledJobId = scheduledJobId;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }
}
