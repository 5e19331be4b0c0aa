/*
 * Tests user account requests sent over the user management queue: creation, a failing delete,
 * update, attribute change, suspend, resume and delete. The setup creates a mission, a quota set
 * Q1 and a role R1 over it directly with LdapManagementHelper, and create then sends an account
 * that administers the mission and holds R1 there. Each test checks the reply text, the last row
 * of the request table, messages on the notification topic and the FTP queues, and the state read
 * back through LdapLookupHelper, EddsUserDao and UsedQuotaDao.
 */
package esa.egos.edds.ldap;

import static esa.egos.edds.ldap.AccountRequests.ftp;
import static esa.egos.edds.ldap.AccountRequests.lastRequest;
import static esa.egos.edds.ldap.AccountRequests.request;
import static esa.egos.edds.ldap.AccountRequests.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import javax.jms.Message;

import org.junit.Before;
import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.dao.EddsUserDao;
import esa.egos.edds.ldap.dao.UsedQuotaDao;
import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.ldap.lookup.LdapLookupHelper;
import esa.egos.edds.ldap.update.LdapManagementHelper;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.ContactDetailsElement;
import esa.egos.edds.model.EmailDelivery;
import esa.egos.edds.model.EmailList;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserAttributes;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserOperationElement;
import esa.egos.edds.model.UserRole;

/**
 * User accounts managed through the user management queue (issue 7).
 */
public class UserAccountManagementTest {

    /**
     * Looked up anew before each test in missionWithQuotaRole.
     */
    private LdapLookupHelper lookup;
    private String mission;
    /**
     * Mission and user share one base-36 id, e.g. id "10" gives mission "M710" and user "u710", so
     * each test works on its own pair.
     */
    private String user;

    /**
     * Builds the fixture by calling LdapManagementHelper directly instead of sending requests, so
     * only the test's own requests go through the queue.
     */
    @Before
    public void missionWithQuotaRole() throws Exception {
        lookup = ServerTestSupport.bean(LdapLookupHelper.class);
        LdapManagementHelper management = ServerTestSupport.bean(LdapManagementHelper.class);
        String id = Long.toString(System.nanoTime(), 36);
        mission = "M7" + id;
        user = "u7" + id;
        MissionData missionData = new MissionData();
        missionData.setName(mission);
        management.createMission(missionData);
        QuotaSetData quota = new QuotaSetData();
        quota.setName("Q1");
        // Q1 limits disk space to ten; R1 is created after it because the role names Q1.
        quota.setMaxDiskSpace(java.math.BigInteger.TEN);
        management.createNewQuotaSet(quota, mission);
        UserRole role = new UserRole();
        role.setName("R1");
        role.setEnablingStatus(true);
        role.getQuotaSet().add("Q1");
        management.createRole(role, mission);
    }

    /**
     * Wraps a single user account sub-request; every request in this class uses it.
     */
    private static AccountRequest accounts(UserAccount userAccount) {
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.setUserAccount(userAccount);
        return accountRequest;
    }

    /**
     * One contact with one default email delivery listing every given address in order, and the
     * same telephone number each time.
     */
    private static ContactDetailsElement contact(String id, String... emails) {
        ContactDetailsElement contact = new ContactDetailsElement();
        contact.setId(id);
        EmailDelivery email = new EmailDelivery();
        email.setDefault(true);
        email.setEmailList(new EmailList());
        email.getEmailList().getEmailListElement().addAll(Arrays.asList(emails));
        contact.setEmail(email);
        contact.setTelephoneNumber("+49 6151 900");
        return contact;
    }

    /**
     * The account administers the test's mission, holds R1 there, has one user operation and one
     * contact with two addresses; the reply text is returned so callers can assert on it.
     */
    private String create() throws Exception {
        UserAccountCreate create = new UserAccountCreate();
        create.setName(user);
        create.setDescription("first");
        create.setPassword("secret1");
        create.setEnablingStatus(true);
        create.setPasswordExpiration(false);
        create.setCentralLdapUser(false);
        create.setEddsAdminUser(false);
        create.setForcePwdChange(false);
        create.getMissionAdminList().add(mission);
        create.getUserOperationList().add(UserOperationElement.CREATE_USER_ACCOUNT);
        create.getContactDetailsList().add(contact("office", "a@example.org", "b@example.org"));
        UserMissionElement missionElement = new UserMissionElement();
        missionElement.setMissionId(mission);
        missionElement.getRoleList().add("R1");
        create.getMissionList().add(missionElement);
        UserAccount account = new UserAccount();
        account.setCreate(create);
        return send(request(mission, accounts(account)));
    }

    @Test
    public void createdUserIsReadBackWithContactsMissionRoleAndEmptyUsedQuota() throws Exception {
        // The subscriber is opened before the create so the notification published for it can be
        // received.
        try (AccountRequests.Notifications notifications = new AccountRequests.Notifications()) {
            assertEquals("", create());
            assertEquals("SERVER_COMPLETED UserAccount", lastRequest());
            List<Message> published = notifications.received();
            assertEquals(1, published.size());
            // Exactly one notification, naming the created user in its UserName property.
            assertEquals(user, published.get(0).getStringProperty("UserName"));
        }
        // ftp waits up to two seconds for a matching message and returns null if none arrives; the
        // selector quoting holds because the user name is only letters and digits.
        assertNotNull(ftp("createprivateuserlocation", "UserName='" + user + "'"));
        assertNotNull(ftp("adduserrolelink", "UserName='" + user + "' AND RoleName='R1'"));

        // false leaves group-derived roles out; this user's only role is the direct R1, so it
        // still shows up.
        UserAccountDetails details = lookup.lookUpUserAccountData(user, false);
        assertEquals("first", details.getDescription());
        assertTrue(details.isEnablingStatus());
        assertEquals(Arrays.asList(mission), details.getMissionAdminList());
        assertEquals(Arrays.asList(UserOperationElement.CREATE_USER_ACCOUNT), details.getUserOperationList());
        assertEquals(1, details.getContactDetailsList().size());
        ContactDetailsElement contact = details.getContactDetailsList().get(0);
        assertEquals("office", contact.getId());
        assertEquals(Arrays.asList("a@example.org", "b@example.org"), contact.getEmail().getEmailList().getEmailListElement());
        assertEquals("+49 6151 900", contact.getTelephoneNumber());
        assertEquals(1, details.getMissionList().size());
        assertEquals(mission, details.getMissionList().get(0).getMissionId());
        assertEquals(Arrays.asList("R1"), details.getMissionList().get(0).getRoleList());

        // Assigning R1 created a used quota entry for Q1 with all three counters at zero.
        UsedQuotaDto used = ServerTestSupport.bean(UsedQuotaDao.class).getUsedQuota(user, mission, "R1", "Q1");
        assertEquals(Long.valueOf(0), used.getRequestsInPeriod());
        assertEquals(Long.valueOf(0), used.getDataInPeriod());
        assertEquals(Long.valueOf(0), used.getDiskSpaceUsed());
    }

    /**
     * Deleting a name that does not exist must reply with an error, record the request as failed
     * and publish nothing.
     */
    @Test
    public void deletingAnUnknownUserRepliesTheErrorAndRecordsIt() throws Exception {
        UserAccount account = new UserAccount();
        account.setDelete("nobody" + user);
        try (AccountRequests.Notifications notifications = new AccountRequests.Notifications()) {
            String reply = send(request(mission, accounts(account)));
            // The reply is passed as the assertion message so a different error text shows up in
            // the failure.
            assertTrue(reply, reply.startsWith("Unexpected error during the elaboration of the request"));
            assertEquals("ERROR_SERVER_NOT_AVAILABLE UserAccount", lastRequest());
            // received waits two seconds for a first message; an empty list means nothing was
            // published for the failed request.
            assertTrue(notifications.received().isEmpty());
        }
    }

    /**
     * Runs one account through its whole life in order; each step depends on the state left by the
     * previous one.
     */
    @Test
    public void updateAttributesSuspendResumeAndDelete() throws Exception {
        assertEquals("", create());
        EddsUserDao users = ServerTestSupport.bean(EddsUserDao.class);
        // The stored password after creation, compared later with the password history.
        String firstPassword = users.getEddsUser(user).getPassword();

        // update: the contact is replaced and the mission dropped with its role
        UserAccountDetails update = lookup.lookUpUserAccountData(user, true);
        // The update starts from the full lookup, so every field not changed here is sent back as
        // it was read.
        update.setDescription("second");
        update.getContactDetailsList().clear();
        update.getContactDetailsList().add(contact("home", "c@example.org"));
        // Clearing the mission list drops R1; the server must then post a removeuserrolelink
        // message for that user and role.
        update.getMissionList().clear();
        UserAccount account = new UserAccount();
        account.setUpdate(update);
        assertEquals("", send(request(mission, accounts(account))));
        UserAccountDetails updated = lookup.lookUpUserAccountData(user, true);
        assertEquals("second", updated.getDescription());
        assertEquals("home", updated.getContactDetailsList().get(0).getId());
        assertEquals(1, updated.getContactDetailsList().size());
        assertTrue(updated.getMissionList().isEmpty());
        assertNotNull(ftp("removeuserrolelink", "UserName='" + user + "' AND RoleName='R1'"));

        // user attributes: a new password keeps the old one in the history
        UserAttributes attributes = new UserAttributes();
        // The attribute change replaces description, password and contacts.
        attributes.setName(user);
        attributes.setDescription("third");
        attributes.setPassword("secret2");
        attributes.getContactDetailsList().add(contact("home", "d@example.org"));
        account = new UserAccount();
        account.setUpdateUserAttributes(attributes);
        assertEquals("", send(request(mission, accounts(account))));
        assertEquals("SERVER_COMPLETED UserAccount", lastRequest());
        assertEquals("third", lookup.lookUpUserAccountData(user, true).getDescription());
        assertEquals(Arrays.asList("d@example.org"), lookup.lookUpUserAccountData(user, true).getContactDetailsList()
                .get(0).getEmail().getEmailList().getEmailListElement());
        // After one password change the history holds exactly the first stored password.
        assertEquals(Arrays.asList(firstPassword), Arrays.asList(users.getLastPasswords(user)));

        account = new UserAccount();
        account.setSuspend(user);
        assertEquals("", send(request(mission, accounts(account))));
        assertFalse(lookup.lookUpUserAccountData(user, true).isEnablingStatus());
        // Incorrect logins are raised to three while suspended so the resume below can be seen to
        // reset them to zero.
        users.updateIncorrectLogins(user, 3);
        account = new UserAccount();
        account.setResume(user);
        assertEquals("", send(request(mission, accounts(account))));
        assertTrue(lookup.lookUpUserAccountData(user, true).isEnablingStatus());
        assertEquals(Integer.valueOf(0), users.getEddsUser(user).getIncorrectLogins());

        // Deleting the account removes the DAO entry, posts removeprivateuserlocation and makes
        // the lookup fail.
        account = new UserAccount();
        account.setDelete(user);
        assertEquals("", send(request(mission, accounts(account))));
        assertEquals("SERVER_COMPLETED UserAccount", lastRequest());
        assertNull(users.getEddsUser(user));
        assertNotNull(ftp("removeprivateuserlocation", "UserName='" + user + "'"));
        // The lookup of a deleted user must throw LdapException; fail() runs only if it returns.
        try {
            lookup.lookUpUserAccountData(user, true);
            fail();
        } catch (LdapException expected) {
        }
    }
}
