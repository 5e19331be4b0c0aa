/*
 * Tests mission-level management sent over the user management queue: a fresh mission per test,
 * then data access, operation and quota sets, roles and groups created, changed and deleted
 * through it. send8 picks the AccountRequest field by the change's type and sends it under the
 * test's mission, and roleOnThreeSets builds the usual starting point, a role R over sets D, O and
 * Q. Results are read back through LdapLookupHelper, LdapWebServerHelper, the role and quota DAOs,
 * the last row of the request table and, where a subscriber is opened first, the notification
 * topic.
 */
package esa.egos.edds.ldap;

import static esa.egos.edds.ldap.AccountRequests.lastRequest;
import static esa.egos.edds.ldap.AccountRequests.request;
import static esa.egos.edds.ldap.AccountRequests.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.jms.Message;

import org.junit.Before;
import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.dao.EddsUserRoleDao;
import esa.egos.edds.ldap.dao.UsedQuotaDao;
import esa.egos.edds.ldap.lookup.LdapLookupHelper;
import esa.egos.edds.ldap.lookup.LdapWebServerHelper;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataAccessSet;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.GroupRoleAssignment;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.MissionDetailsList;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.OperationSet;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.QuotaSet;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.Role;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserRole;

/**
 * Missions, sets, roles and groups managed through the user management queue (issue 8).
 */
public class MissionManagementTest {

    /**
     * Looked up anew before each test in newMission.
     */
    private LdapLookupHelper lookup;
    /**
     * Name of the mission the current test runs in; every send8 targets it.
     */
    private String mission;

    /**
     * Runs before every test so each one works in a mission of its own; nanoTime in base 36 keeps
     * the name short, e.g. nanoTime 36 gives "M810".
     */
    @Before
    public void newMission() throws Exception {
        lookup = ServerTestSupport.bean(LdapLookupHelper.class);
        mission = "M8" + Long.toString(System.nanoTime(), 36);
        MissionData data = new MissionData();
        data.setName(mission);
        // The single domain "OPS" is what roleBuiltFromThreeSetsLosesADeletedSet expects in the
        // mission details.
        data.getDomainList().add("OPS");
        Mission create = new Mission();
        create.setCreate(data);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.setMission(create);
        // Sent through the queue like the later requests; a non-empty reply fails the setup before
        // the test body runs.
        assertEquals("", send(request(mission, accountRequest)));
    }

    /**
     * Only the first matching instanceof branch is used; anything that is none of the five types
     * reaches the last branch, where an object that is not a UserAccount throws
     * ClassCastException.
     */
    private String send8(Object change) throws Exception {
        AccountRequest accountRequest = new AccountRequest();
        if (change instanceof DataAccessSet) {
            accountRequest.setDataAccessSet((DataAccessSet) change);
        } else if (change instanceof OperationSet) {
            accountRequest.setOperationSet((OperationSet) change);
        } else if (change instanceof QuotaSet) {
            accountRequest.setQuotaSet((QuotaSet) change);
        } else if (change instanceof Role) {
            accountRequest.setRole((Role) change);
        } else if (change instanceof Group) {
            accountRequest.setGroup((Group) change);
        } else {
            accountRequest.setUserAccount((UserAccount) change);
        }
        // The request is always sent as "admin" under this test's mission, whichever sub-request
        // was set.
        return send(request(mission, accountRequest));
    }

    /** A role "R" on one set of each kind: data access "D", operation "O", quota "Q". */
    private void roleOnThreeSets() throws Exception {
        // The sets are sent before the role because R names D, O and Q; each step asserts an empty
        // reply so a refusal stops the helper at that step.
        DataAccessData data = new DataAccessData();
        data.setName("D");
        DataSourceAccess access = new DataSourceAccess();
        access.setDataSource(DataSource.DARC);
        access.setDataAccessDataElement(DataAccessDataElement.PKT_TM);
        data.getDataSourceAccessList().add(access);
        DataAccessSet dataSet = new DataAccessSet();
        dataSet.setCreate(data);
        assertEquals("", send8(dataSet));
        OperationSetData operations = new OperationSetData();
        operations.setName("O");
        operations.getOperationList().add(OperationElement.CREATE_DATA_ACCESS_SET);
        OperationSet operationSet = new OperationSet();
        operationSet.setCreate(operations);
        assertEquals("", send8(operationSet));
        QuotaSetData quota = new QuotaSetData();
        quota.setName("Q");
        // At most three ongoing requests; roleBuiltFromThreeSetsLosesADeletedSet reads this number
        // back.
        quota.setMaxNumberOfOngoingRequests(BigInteger.valueOf(3));
        QuotaSet quotaSet = new QuotaSet();
        quotaSet.setCreate(quota);
        assertEquals("", send8(quotaSet));
        UserRole role = new UserRole();
        role.setName("R");
        role.setEnablingStatus(true);
        // Priority 2 is checked again after suspend and resume to show the role keeps it.
        role.setPriority(2);
        role.getDataAccessSet().add("D");
        role.getOperationSet().add("O");
        role.getQuotaSet().add("Q");
        Role create = new Role();
        create.setCreate(role);
        assertEquals("", send8(create));
    }

    /**
     * Creates the role, checks the mission details and the role's links, then deletes D and checks
     * that only that link disappears while R itself survives.
     */
    @Test
    public void roleBuiltFromThreeSetsLosesADeletedSet() throws Exception {
        roleOnThreeSets();
        // get(0) on each list relies on the fresh mission holding only the sets made by
        // roleOnThreeSets.
        MissionDetailsList details = ServerTestSupport.bean(LdapWebServerHelper.class).getMissionDetails(mission);
        assertEquals(Arrays.asList("OPS"), details.getDomainList());
        assertEquals(DataAccessDataElement.PKT_TM,
                details.getDataAccessDataList().get(0).getDataSourceAccessList().get(0).getDataAccessDataElement());
        assertEquals(Arrays.asList(OperationElement.CREATE_DATA_ACCESS_SET),
                details.getOperationSetDataList().get(0).getOperationList());
        assertEquals(BigInteger.valueOf(3), details.getQuotaSetDataList().get(0).getMaxNumberOfOngoingRequests());
        UserRole role = lookup.lookUpUserRole("R", mission);
        assertEquals(Arrays.asList("D"), role.getDataAccessSet());
        assertEquals(Arrays.asList("O"), role.getOperationSet());
        assertEquals(Arrays.asList("Q"), role.getQuotaSet());

        // The subscriber is opened before the delete is sent, since a plain topic consumer only
        // receives messages published after it exists.
        try (AccountRequests.Notifications notifications = new AccountRequests.Notifications()) {
            DataAccessSet delete = new DataAccessSet();
            delete.setDelete("D");
            assertEquals("", send8(delete));
            // lastRequest reads the newest row of the request table, state then sub type joined by
            // a space.
            assertEquals("SERVER_COMPLETED DataAccessSet", lastRequest());
            List<Message> published = notifications.received();
            // Exactly one notification, carrying the mission name and a "datasets" property whose
            // value is its own name.
            assertEquals(1, published.size());
            assertEquals(mission, published.get(0).getStringProperty("MISSION_NAME"));
            assertEquals("datasets", published.get(0).getStringProperty("datasets"));
        }
        // Re-read after the delete: R lost only its data access link, while O and Q stay.
        role = lookup.lookUpUserRole("R", mission);
        assertTrue(role.getDataAccessSet().isEmpty());
        assertEquals(Arrays.asList("O"), role.getOperationSet());
        assertEquals(Arrays.asList("Q"), role.getQuotaSet());
    }

    /**
     * Follows a user through a group: a role of the group reaches the user, a role assigned later
     * reaches the user with its quota, unassigning removes just that role, and deleting the group
     * leaves the user with no mission.
     */
    @Test
    public void groupRolesReachTheGroupsUsers() throws Exception {
        roleOnThreeSets();
        // R2 has no sets and no priority, so only the group link gives it meaning.
        UserRole second = new UserRole();
        second.setName("R2");
        second.setEnablingStatus(true);
        Role create = new Role();
        create.setCreate(second);
        assertEquals("", send8(create));
        // The user name embeds the mission name, so it is unique per test as well.
        String user = "u8" + mission;
        UserAccountCreate account = new UserAccountCreate();
        account.setName(user);
        account.setEnablingStatus(true);
        UserAccount userAccount = new UserAccount();
        userAccount.setCreate(account);
        assertEquals("", send8(userAccount));

        // Group G starts with R2 and the user; creating it must give the user R2 as a
        // group-assigned role.
        GroupData groupData = new GroupData();
        groupData.setName("G");
        groupData.setEnablingStatus(true);
        groupData.setPwdChangeForced(false);
        groupData.getRoleList().add("R2");
        groupData.getUserList().add(user);
        Group group = new Group();
        group.setCreate(groupData);
        assertEquals("", send8(group));
        EddsUserRoleDao userRoles = ServerTestSupport.bean(EddsUserRoleDao.class);
        assertTrue(userRoles.getEddsUserRole(user, mission, "R2").isAssignedFromGroup());
        // The user now counts as a user of the mission only through the group.
        assertTrue(lookup.getAllUsers(mission).contains(user));

        // The same assignment object is reused below for the unassign request.
        GroupRoleAssignment assignment = new GroupRoleAssignment();
        assignment.setGroupName("G");
        assignment.getRoleList().add("R");
        group = new Group();
        group.setAssign(assignment);
        assertEquals("", send8(group));
        assertEquals("SERVER_COMPLETED Group", lastRequest());
        // Assigning R to the group gives the user R marked as coming from the group, and a used
        // quota entry for R's quota set Q.
        assertTrue(userRoles.getEddsUserRole(user, mission, "R").isAssignedFromGroup());
        assertNotNull(ServerTestSupport.bean(UsedQuotaDao.class).getUsedQuota(user, mission, "R", "Q"));
        // The group keeps its roles in assignment order, R2 first and R appended.
        assertEquals(Arrays.asList("R2", "R"), lookup.lookUpGroupData("G", mission).getRoleList());
        // group-derived roles are left out unless asked for
        assertTrue(lookup.lookUpUserAccountData(user, false).getMissionList().isEmpty());

        // Unassigning removes R from the user but leaves R2, which the group had from creation.
        group = new Group();
        group.setUnassign(assignment);
        assertEquals("", send8(group));
        assertNull(userRoles.getEddsUserRole(user, mission, "R"));
        assertNotNull(userRoles.getEddsUserRole(user, mission, "R2"));

        // After the group is deleted, even the lookup that includes group-derived roles shows no
        // mission for the user.
        group = new Group();
        group.setDelete("G");
        assertEquals("", send8(group));
        assertTrue(lookup.lookUpUserAccountData(user, true).getMissionList().isEmpty());
    }

    /**
     * Suspends R and resumes it, checking that resume restores the enabling status while priority
     * and data access set stay as created.
     */
    @Test
    public void roleSuspendedAndResumed() throws Exception {
        roleOnThreeSets();
        Role suspend = new Role();
        suspend.setSuspend("R");
        assertEquals("", send8(suspend));
        assertFalse(lookup.lookUpUserRole("R", mission).isEnablingStatus());
        Role resume = new Role();
        resume.setResume("R");
        assertEquals("", send8(resume));
        assertEquals("SERVER_COMPLETED Role", lastRequest());
        UserRole role = lookup.lookUpUserRole("R", mission);
        assertTrue(role.isEnablingStatus());
        assertEquals(Integer.valueOf(2), role.getPriority());
        assertEquals(Arrays.asList("D"), role.getDataAccessSet());
    }
}
