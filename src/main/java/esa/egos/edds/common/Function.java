package esa.egos.edds.common;

/**
 * Converts one value into another; used by Utility.map.
 */
public interface Function<F, T> {

    /**
     * Called once per entry, in order. An exception thrown here stops the whole map.
     */
    T operate(F from);
}
