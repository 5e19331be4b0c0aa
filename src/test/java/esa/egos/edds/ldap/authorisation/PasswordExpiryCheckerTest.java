package esa.egos.edds.ldap.authorisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

import esa.egos.edds.model.UserAccountDetails;

public class PasswordExpiryCheckerTest {

    /**
     * DAY is a long, so daysSinceChange * DAY is long arithmetic: 200 days = 17,280,000,000 ms,
     * which would overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void noSettingOrMissingDatePassesTheExpiryCheck() throws Exception {
        PasswordExpiryChecker checker = new PasswordExpiryChecker();
        // a server period shorter than a day is not taken: the six months stand
        checker.setExpiryPeriod("PT1H");
        // A period shorter than a day is refused, and the default stays.
        assertEquals(PasswordExpiryChecker.DEFAULT_EXPIRY_PERIOD, checker.getExpiryPeriod());

        // 10 days lies inside the default six months (about 183 days) and 200 days lies outside
        // it.
        assertFalse(checker.isPasswordExpired(account(10, null)));
        assertTrue(checker.isPasswordExpired(account(200, null)));
        // a user period that is zero or no period at all falls back as well
        assertTrue(checker.isPasswordExpired(account(200, "P0D")));
        // A period that cannot be parsed falls back to the default like P0D does.
        assertTrue(checker.isPasswordExpired(account(200, "never")));
        // no recorded change date counts as changed in 1970
        UserAccountDetails noDate = account(0, null);
        // Cleared after building, so only the date is missing.
        noDate.setUserPasswordLastChangedDate(null);
        assertTrue(checker.isPasswordExpired(noDate));
    }

    private static UserAccountDetails account(int daysSinceChange, String period) throws Exception {
        GregorianCalendar changed = new GregorianCalendar();
        changed.setTimeInMillis(System.currentTimeMillis() - daysSinceChange * DAY);
        UserAccountDetails account = new UserAccountDetails();
        account.setName("expiry");
        // Expiry is on and no change is forced, so only the age and the period vary between cases.
        account.setPasswordExpiration(true);
        account.setForcePwdChange(false);
        account.setUserPasswordLastChangedDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(changed));
        account.setPasswordExpiringPeriod(period);
        return account;
    }
}
