package esa.egos.edds.db.model;

/**
 * A group id shared by the requests one schedule was split into; id is generated on insert.
 */
public class ScheduledJobIds {
    /**
     * This is null until the insert fills it in, so read it only after inserting.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
