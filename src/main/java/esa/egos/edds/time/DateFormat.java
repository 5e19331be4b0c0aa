package esa.egos.edds.time;

/**
 * Text forms of an AbsoluteTime besides its default XML dateTime form.
 */
public enum DateFormat {
    /** CCSDS ASCII time code B, day of year with milliseconds: 2024-032T10:15:30.123 */
    ASCII_B,
    /** The same with microseconds: 2024-032T10:15:30.123456 */
    ASCII_B_MICRO
}
