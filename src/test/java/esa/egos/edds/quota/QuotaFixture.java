/*
 * Builds quota test data by handing AccountRequest objects to the server's UserManagement bean,
 * the same entry point the user management requests use. The tests create, in order, a mission,
 * quota sets on it, roles naming those sets and users holding those roles, each step referring to
 * names made by the step before. Every create goes through manage, which fails the test unless the
 * call returns an empty string. Mission and user names get a shared counter plus System.nanoTime,
 * so repeated calls never collide.
 */
package esa.egos.edds.quota;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.UserManagement;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.QuotaSet;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.Role;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserRole;

/**
 * Missions, quota sets, roles and users made the way the user management requests make them,
 * acting user "admin"; names are unique per call.
 */
public final class QuotaFixture {

    /** Every day at midnight. */
    public static final String DAILY = "0 0 0 * * ?";

    /**
     * Shared by mission and createUser; the atomic increment keeps names distinct even when calls
     * run on several threads.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private QuotaFixture() {
    }

    public static String mission() throws Exception {
        // For example, the third call gives a name such as QUOTA3- followed by the current
        // nanoTime.
        String name = "QUOTA" + SEQUENCE.incrementAndGet() + "-" + System.nanoTime();
        MissionData mission = new MissionData();
        mission.setName(name);
        // A new mission starts with zero disk space used.
        mission.setDiskSpaceUsed(BigInteger.ZERO);
        AccountRequest request = new AccountRequest();
        request.setMission(new Mission());
        request.getMission().setCreate(mission);
        // The mission's own name also goes in the message as the mission it applies to.
        manage(request, name);
        return name;
    }

    /** A quota set with the given limits (null: none) over daily periods. */
    public static QuotaSetData quotaSet(String name, Integer requests, Integer data, Integer disk, Integer ongoing) {
        // For example, quotaSet("small", 2, 100, 50, 3) allows 2 requests and 100 data units per
        // day, 50 disk and 3 ongoing requests.
        QuotaSetData set = new QuotaSetData();
        set.setName(name);
        // Only the request and data limits get a DAILY period; disk space and ongoing requests
        // have none, and any null argument leaves its fields unset.
        if (requests != null) {
            set.setMaxNumberOfRequestsPerPeriod(BigInteger.valueOf(requests));
            set.setRequestQuotaPeriod(DAILY);
        }
        if (data != null) {
            set.setMaxAmountOfDataPerPeriod(BigInteger.valueOf(data));
            set.setDataQuotaPeriod(DAILY);
        }
        if (disk != null) {
            set.setMaxDiskSpace(BigInteger.valueOf(disk));
        }
        if (ongoing != null) {
            set.setMaxNumberOfOngoingRequests(BigInteger.valueOf(ongoing));
        }
        return set;
    }

    public static void createQuotaSet(String mission, QuotaSetData set) throws Exception {
        AccountRequest request = new AccountRequest();
        request.setQuotaSet(new QuotaSet());
        request.getQuotaSet().setCreate(set);
        // The quota set is created within the given mission.
        manage(request, mission);
    }

    public static void createRole(String mission, String role, String... quotaSets) throws Exception {
        UserRole userRole = new UserRole();
        userRole.setName(role);
        // The role is enabled with priority 1; with no quota set names given it refers to none.
        userRole.setEnablingStatus(true);
        userRole.setPriority(1);
        for (String quotaSet : quotaSets) {
            userRole.getQuotaSet().add(quotaSet);
        }
        AccountRequest request = new AccountRequest();
        request.setRole(new Role());
        request.getRole().setCreate(userRole);
        manage(request, mission);
    }

    /** A user holding the roles on the mission; creating it gives empty used-quota entries. */
    public static String createUser(String mission, String... roles) throws Exception {
        // Same naming scheme as mission, so the name is unique per call.
        String name = "quser" + SEQUENCE.incrementAndGet() + "-" + System.nanoTime();
        UserAccountCreate create = new UserAccountCreate();
        create.setName(name);
        create.setEnablingStatus(true);
        create.setEddsAdminUser(false);
        create.setCentralLdapUser(false);
        create.setForcePwdChange(false);
        create.setPasswordExpiration(true);
        // Mission membership and roles are carried inside the user record.
        UserMissionElement missionElement = new UserMissionElement();
        missionElement.setMissionId(mission);
        for (String role : roles) {
            missionElement.getRoleList().add(role);
        }
        create.getMissionList().add(missionElement);
        UserAccount account = new UserAccount();
        account.setCreate(create);
        AccountRequest request = new AccountRequest();
        request.setUserAccount(account);
        // No mission is given to manage, because the mission comes from the UserMissionElement.
        manage(request, null);
        return name;
    }

    /**
     * Sends the request as the user "admin" for the given mission, which may be null. An empty
     * result string means success; any other string fails the test and is shown in the assertion
     * message.
     */
    public static void manage(AccountRequest request, String mission) throws Exception {
        User admin = new User();
        admin.setUserName("admin");
        AccountRequestMessagePart message = new AccountRequestMessagePart();
        message.setUser(admin);
        message.setMissionId(mission);
        message.setAccountRequest(request);
        assertEquals("", ServerTestSupport.bean("userManagement", UserManagement.class).performUserManagementRequest(message));
    }
}
