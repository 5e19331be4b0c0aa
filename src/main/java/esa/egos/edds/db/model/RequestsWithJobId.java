package esa.egos.edds.db.model;

/**
 * A request row together with the id of the schedule group it belongs to.
 */
public class RequestsWithJobId {
}
