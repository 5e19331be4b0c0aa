/*
 * Logs users in through LdapWebServerHelper.checkUserCredentials and reads the outcome back from
 * the directory through EddsUserDao. Users, a mission and a group are first created by sending
 * AccountRequestMessagePart messages to UserManagement, each of which must answer with an empty
 * string. The tests cover the last-login and wrong-password counters, suspension at the configured
 * maximum, and users checked against the central directory. They also cover refusals for a forced
 * change, an expired password or a disabled group, and LastPasswordsChecker's password history.
 * Names combine a counter and System.nanoTime, so every test works on fresh entries.
 */
package esa.egos.edds.ldap.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.support.LdapNameBuilder;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.PasswordHelper;
import esa.egos.edds.ldap.EddsPasswordExpiredException;
import esa.egos.edds.ldap.UserManagement;
import esa.egos.edds.ldap.dao.EddsUserDao;
import esa.egos.edds.ldap.dto.EddsUserDto;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserAttributes;
import esa.egos.edds.model.UserCredentials;

/**
 * Logins through the server's own context: LdapWebServerHelper against the stand-in directories,
 * its bookkeeping over the real JMS routes to UserManagement. Users are made the way the user
 * management requests make them, acting user "admin".
 */
public class LdapWebServerHelperTest {

    /**
     * Shared by all tests, so two names made in the same run differ even if nanoTime repeats.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private LdapWebServerHelper helper;
    private EddsUserDao users;
    private UserManagement management;

    @Before
    public void setUp() throws Exception {
        helper = ServerTestSupport.bean(LdapWebServerHelper.class);
        users = ServerTestSupport.bean(EddsUserDao.class);
        // UserManagement is looked up by the bean name "userManagement" as well as by type.
        management = ServerTestSupport.bean("userManagement", UserManagement.class);
    }

    @Test
    public void loginRecordsLastLoginAndCountsWrongPasswordsInTheDirectory() throws Exception {
        String name = createUser("login", "Right-1", false, false);
        // A fresh account has no last login, so the non-null value below is set by the login
        // itself.
        assertNull(users.getEddsUser(name).getLastSuccessfulLoginTime());

        login(name, "Right-1");
        assertNotNull(users.getEddsUser(name).getLastSuccessfulLoginTime());
        assertEquals("Username or password is incorrect", refused(name, "wrong").getMessage());
        // One wrong password leaves the counter at 1; the next successful login puts it back to 0.
        assertEquals(Integer.valueOf(1), users.getEddsUser(name).getIncorrectLogins());
        login(name, "Right-1");
        assertEquals(Integer.valueOf(0), users.getEddsUser(name).getIncorrectLogins());
    }

    @Test
    public void userIsSuspendedAtTheMaximumOfIncorrectLogins() throws Exception {
        // The maximum is read from the same property placeholder the server uses, so the test
        // follows its configuration.
        int max = Integer.parseInt(ServerTestSupport.context().getBeanFactory()
                .resolveEmbeddedValue("${esa.egos.edds.ws.server.max_incorrect_logins}"));
        String name = createUser("suspend", "Right-1", false, false);
        // Runs max - 1 wrong logins, e.g. two for a maximum of 3, which must leave the user
        // enabled.
        for (int i = 1; i < max; i++) {
            refused(name, "wrong");
        }
        assertTrue(users.getEddsUser(name).isEnablingStatus());

        // The max-th wrong login disables the user, and the counter then equals the maximum.
        refused(name, "wrong");
        EddsUserDto user = users.getEddsUser(name);
        assertFalse(user.isEnablingStatus());
        assertEquals(Integer.valueOf(max), user.getIncorrectLogins());
        // Once the user is disabled, even the right password is refused, with a different message.
        assertEquals("User is not enabled", refused(name, "Right-1").getMessage());
    }

    @Test
    public void centralUserIsCheckedAgainstTheCentralDirectory() throws Exception {
        String name = "central" + SEQUENCE.incrementAndGet() + "-" + System.nanoTime();
        // The entry is named uid=<name> under ou=people, relative to the central template's base.
        DirContextAdapter person = new DirContextAdapter(LdapNameBuilder.newInstance("ou=people").add("uid", name).build());
        person.setAttributeValues("objectClass", new String[] {"top", "person", "posixAccount"});
        person.setAttributeValue("uid", name);
        person.setAttributeValue("cn", name);
        person.setAttributeValue("sn", name);
        person.setAttributeValue("userPassword", "Central-1");
        // Stored in the central directory only; the EDDS account is created on the next line.
        ServerTestSupport.bean("centralLdapTemplate", LdapTemplate.class).bind(person);
        // The EDDS account gets no password of its own and the central flag, so the login below
        // can succeed only against the central entry.
        manage(createRequest(name, null, true, false));

        login(name, "Central-1");
        assertNotNull(users.getEddsUser(name).getLastSuccessfulLoginTime());
        assertEquals("Username or password is incorrect", refused(name, "Central-2").getMessage());
        // A wrong central password is still counted in the EDDS directory.
        assertEquals(Integer.valueOf(1), users.getEddsUser(name).getIncorrectLogins());
    }

    @Test
    public void forcedChangeExpiredPasswordAndDisabledGroupAreRefused() throws Exception {
        String forced = createUser("forced", "Right-1", false, true);
        // A forced change refuses even the right password, with EddsPasswordExpiredException.
        assertTrue(refused(forced, "Right-1") instanceof EddsPasswordExpiredException);

        String expired = createUser("expired", "Right-1", false, false);
        EddsUserDto lastChange = new EddsUserDto();
        lastChange.setName(expired);
        // 400L makes the product long: 400 * 24 * 3600 * 1000 = 34,560,000,000 milliseconds, which
        // would overflow an int.
        lastChange.setUserPasswordLastChangedDate(new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
        users.updateEddsUser(lastChange);
        // With the last change 400 days back and password expiration set at creation, the right
        // password is refused as expired.
        assertTrue(refused(expired, "Right-1") instanceof EddsPasswordExpiredException);

        String member = createUser("member", "Right-1", false, false);
        String mission = "LOGIN" + SEQUENCE.incrementAndGet() + "-" + System.nanoTime();
        MissionData missionData = new MissionData();
        missionData.setName(mission);
        missionData.setMaxDiskSpace(BigInteger.valueOf(1000));
        missionData.setDiskSpaceUsed(BigInteger.ZERO);
        AccountRequest request = new AccountRequest();
        request.setMission(new Mission());
        request.getMission().setCreate(missionData);
        // The mission is created with its own name as the mission id, and the group is then
        // created in it.
        manage(message(request, mission));
        GroupData groupData = new GroupData();
        groupData.setName("members");
        groupData.setEnablingStatus(true);
        groupData.setPwdChangeForced(false);
        groupData.getUserList().add(member);
        request = new AccountRequest();
        request.setGroup(new Group());
        request.getGroup().setCreate(groupData);
        manage(message(request, mission));
        // This login succeeds while the group is enabled, so the refusal below can only come from
        // suspending the group.
        login(member, "Right-1");
        request = new AccountRequest();
        request.setGroup(new Group());
        request.getGroup().setSuspend("members");
        manage(message(request, mission));
        assertEquals("User belongs to group: members that has been disabled", refused(member, "Right-1").getMessage());
    }

    @Test
    public void newPasswordMayBeNeitherTheCurrentNorOneOfTheLastKept() throws Exception {
        String name = createUser("history", "Pw-1", false, false);
        // After creation with Pw-1, the updates set Pw-2 to Pw-5 in turn, leaving Pw-5 current.
        for (int i = 2; i <= 5; i++) {
            UserAttributes attributes = new UserAttributes();
            attributes.setName(name);
            // Passwords are sent through PasswordHelper.getEncrytedPassword, as in createUser,
            // while doCheck below gets the plain text.
            attributes.setPassword(PasswordHelper.getEncrytedPassword("Pw-" + i));
            UserAccount account = new UserAccount();
            account.setUpdateUserAttributes(attributes);
            manage(message(account));
        }
        LastPasswordsChecker checker = ServerTestSupport.bean(LastPasswordsChecker.class);
        // current Pw-5, kept Pw-4, Pw-3, Pw-2, Pw-1; the current and the two latest kept are checked
        assertFalse(checker.doCheck(name, "Pw-5"));
        assertFalse(checker.doCheck(name, "Pw-4"));
        assertFalse(checker.doCheck(name, "Pw-3"));
        assertTrue(checker.doCheck(name, "Pw-2"));
        assertTrue(checker.doCheck(name, "Pw-6"));
    }

    /**
     * Creates an account through UserManagement, with the password passed through PasswordHelper,
     * and returns its unique name.
     */
    private String createUser(String prefix, String password, boolean central, boolean forcePwdChange) throws Exception {
        String name = prefix + SEQUENCE.incrementAndGet() + "-" + System.nanoTime();
        manage(createRequest(name, PasswordHelper.getEncrytedPassword(password), central, forcePwdChange));
        return name;
    }

    /**
     * Builds a create request for an enabled, non-administrator account with password expiration
     * on; a central user is given a null password.
     */
    private static AccountRequestMessagePart createRequest(String name, String password, boolean central,
            boolean forcePwdChange) {
        UserAccountCreate create = new UserAccountCreate();
        create.setName(name);
        create.setPassword(password);
        create.setEnablingStatus(true);
        create.setEddsAdminUser(false);
        create.setCentralLdapUser(central);
        create.setForcePwdChange(forcePwdChange);
        create.setPasswordExpiration(true);
        UserAccount account = new UserAccount();
        account.setCreate(create);
        return message(account);
    }

    /**
     * A user-account request is sent without a mission id.
     */
    private static AccountRequestMessagePart message(UserAccount account) {
        AccountRequest request = new AccountRequest();
        request.setUserAccount(account);
        return message(request, null);
    }

    private static AccountRequestMessagePart message(AccountRequest request, String mission) {
        // Every request acts as user "admin".
        User admin = new User();
        admin.setUserName("admin");
        AccountRequestMessagePart message = new AccountRequestMessagePart();
        message.setUser(admin);
        message.setMissionId(mission);
        message.setAccountRequest(request);
        return message;
    }

    private void manage(AccountRequestMessagePart message) {
        // UserManagement answers with an empty string on success, so any other text fails the test
        // and shows up in the failure message.
        assertEquals("", management.performUserManagementRequest(message));
    }

    private void login(String name, String password) throws EddsException {
        // Always passes the true flag and the loopback address; a refusal throws EddsException out
        // of the test.
        helper.checkUserCredentials(credentials(name, password), true, "127.0.0.1");
    }

    private EddsException refused(String name, String password) {
        try {
            helper.checkUserCredentials(credentials(name, password), true, "127.0.0.1");
        } catch (EddsException e) {
            return e;
        }
        // Reached only when no exception was thrown; fail throws AssertionError, so an accepted
        // login never returns from here.
        fail("login of " + name + " accepted");
        return null;
    }

    private static UserCredentials credentials(String name, String password) {
        UserCredentials credentials = new UserCredentials();
        credentials.setUserName(name);
        credentials.setPassword(password);
        return credentials;
    }
}
