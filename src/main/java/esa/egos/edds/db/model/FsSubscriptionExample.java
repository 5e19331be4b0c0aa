package esa.egos.edds.db.model;

/**
 * Example for the FsSubscription mapper; the code sets no conditions on it, so it selects every row.
 */
public class FsSubscriptionExample {
}
