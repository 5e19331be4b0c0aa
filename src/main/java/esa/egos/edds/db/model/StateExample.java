package esa.egos.edds.db.model;

/**
 * Example for the State mapper; the code sets no conditions on it, so it selects every row.
 */
public class StateExample {
}
