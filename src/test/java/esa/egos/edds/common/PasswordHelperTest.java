/*
 * Checks that PasswordHelper's stored form differs from the clear text and from a second hash of
 * the same text, and that matches accepts only the exact, case-sensitive clear text and never the
 * clear text given as the stored value.
 */
package esa.egos.edds.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordHelperTest {

    @Test
    public void hashedPasswordMatchesOnlyItsClearText() throws Exception {
        String stored = PasswordHelper.getEncrytedPassword("s3cret");
        assertNotEquals("s3cret", stored);
        assertNotEquals(stored, PasswordHelper.getEncrytedPassword("s3cret"));
        assertTrue(PasswordHelper.matches("s3cret", stored));
        assertFalse(PasswordHelper.matches("S3cret", stored));
        assertFalse(PasswordHelper.matches("s3cret", "s3cret"));
    }
}
