package esa.egos.edds.db.model;

/**
 * Example for the ScheduledJobIds mapper; the code sets no conditions on it, so it selects every row.
 */
public class ScheduledJobIdsExample {
}
