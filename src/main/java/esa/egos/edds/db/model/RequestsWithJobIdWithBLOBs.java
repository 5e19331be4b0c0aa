package esa.egos.edds.db.model;

/**
 * A requests-with-job-id row with its large columns.
 */
public class RequestsWithJobIdWithBLOBs extends RequestsWithJobId {
}
