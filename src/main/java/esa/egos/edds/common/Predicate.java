package esa.egos.edds.common;

/**
 * Tells whether a value is kept; used by Utility.filter.
 */
public interface Predicate<T> {

    /**
     * Returning false removes the value from the list being filtered.
     */
    boolean check(T value);
}
