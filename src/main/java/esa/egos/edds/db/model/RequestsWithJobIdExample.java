package esa.egos.edds.db.model;

/**
 * Named by its mapper interface; no statement uses it.
 */
public class RequestsWithJobIdExample {
}
