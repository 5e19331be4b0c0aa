/*
 * Builds, once per JVM, one shared directory of two missions, their sets, four roles, seven users
 * and a group, by handing create requests straight to the UserManagement bean rather than the
 * queue. Every request goes through manage, which wraps one sub-request in an AccountRequest sent
 * as "admin" under the first mission and asserts an empty reply, so any server refusal aborts the
 * build. fill must keep its order: sets exist before the roles that name them, roles and users
 * before the group that joins them, and the commander role is suspended only after paul already
 * holds it.
 */
package esa.egos.edds.ldap;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.function.Consumer;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataAccessSet;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.OperationSet;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.Role;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserOperationElement;
import esa.egos.edds.model.UserRole;

/**
 * One mission's directory for the look-up and authorisation tests, made once per JVM the way the
 * user management requests make it (UserManagement, acting user "admin"); names are unique.
 * <ul>
 * <li>{@link #mission} (domains mission-OPS, mission-TEST) and {@link #other} mission;</li>
 * <li>data access sets tmSet (DARC PKT_TM), tmStreamSet (DARC PKT_TM_STREAM), tcSet (DARC PKT_TC); operation
 * sets scheduling (SCHEDULE_REQUEST, VIEW_LOG_FILE), groupAdmin (CREATE_GROUP, SUSPEND_GROUP);</li>
 * <li>roles observer (priority 5: tmSet, tmStreamSet), planner (3: tmSet; scheduling), keeper (2: tmSet;
 * groupAdmin) and commander (1: tcSet; groupAdmin, scheduling), commander suspended;</li>
 * <li>users: {@link #missionAdmin} (administrator of the mission), {@link #paul} (observer and the suspended
 * commander), {@link #gina} (planner through the group planners), {@link #kate} (keeper),
 * {@link #updater} (no missions, user operation UPDATE_USER_ACCOUNT), {@link #otherAdmin} (administrator of the
 * other mission), {@link #chief} (EDDS administrator and administrator of the mission); "admin" from the LDIF.</li>
 * </ul>
 */
public final class Directory {

    /**
     * Cached result of get; assigned only after fill returns, so a fill that throws leaves it null
     * and the next get starts over with a new suffix.
     */
    private static Directory directory;

    /**
     * All name fields are fixed in the constructor from the one suffix and never change, so tests
     * can read them without locking.
     */
    public final String mission;
    public final String other;
    public final String missionAdmin;
    public final String paul;
    public final String gina;
    public final String kate;
    public final String updater;
    public final String otherAdmin;
    public final String chief;

    /**
     * The suffix is appended to every name; with suffix "-123" the mission is "M-123", the other
     * mission "O-123" and paul "paul-123".
     */
    private Directory(String suffix) {
        mission = "M" + suffix;
        other = "O" + suffix;
        missionAdmin = "mara" + suffix;
        paul = "paul" + suffix;
        gina = "gina" + suffix;
        kate = "kate" + suffix;
        updater = "uma" + suffix;
        otherAdmin = "otto" + suffix;
        chief = "chris" + suffix;
    }

    /**
     * Synchronized so that parallel callers wait for the single fill instead of creating the
     * directory twice; the first call pays for all the server requests, later calls only return
     * the cached object.
     */
    public static synchronized Directory get() throws Exception {
        if (directory == null) {
            // System.nanoTime gives each JVM a different suffix, so two runs against the same
            // server do not collide on names.
            Directory d = new Directory("-" + System.nanoTime());
            d.fill();
            directory = d;
        }
        return directory;
    }

    private void fill() throws Exception {
        // Both missions get the same quota and two domains built from their own name, e.g.
        // "M-123-OPS" and "M-123-TEST"; the request creating the other mission is still sent under
        // this mission's id, because manage always uses it.
        for (String name : new String[] {mission, other}) {
            MissionData data = new MissionData();
            data.setName(name);
            data.setMaxDiskSpace(BigInteger.valueOf(1000));
            data.setDiskSpaceUsed(BigInteger.ZERO);
            data.getDomainList().addAll(Arrays.asList(name + "-OPS", name + "-TEST"));
            manage(r -> r.setMission(new Mission()), r -> r.getMission().setCreate(data));
        }
        // Sets go first because the roles created next refer to them by name.
        dataAccessSet("tmSet", DataAccessDataElement.PKT_TM);
        dataAccessSet("tmStreamSet", DataAccessDataElement.PKT_TM_STREAM);
        dataAccessSet("tcSet", DataAccessDataElement.PKT_TC);
        operationSet("scheduling", OperationElement.SCHEDULE_REQUEST, OperationElement.VIEW_LOG_FILE);
        operationSet("groupAdmin", OperationElement.CREATE_GROUP, OperationElement.SUSPEND_GROUP);
        // The array holds data access sets and the trailing names are operation sets, so observer
        // has data access only and no operations.
        role("observer", 5, new String[] {"tmSet", "tmStreamSet"});
        role("planner", 3, new String[] {"tmSet"}, "scheduling");
        role("keeper", 2, new String[] {"tmSet"}, "groupAdmin");
        role("commander", 1, new String[] {"tcSet"}, "groupAdmin", "scheduling");
        // An administrator with no roles: user receives no roles, so no mission element is added
        // and only the admin list names the mission.
        user(account(missionAdmin), mission);
        user(account(paul), null, "observer", "commander");
        // gina gets no role here; her planner role comes only from the planners group created
        // below.
        user(account(gina), null);
        user(account(kate), null, "keeper");
        // The updater's single privilege is a user operation, with neither a mission role nor an
        // admin entry.
        UserAccountCreate updaterAccount = account(updater);
        updaterAccount.getUserOperationList().add(UserOperationElement.UPDATE_USER_ACCOUNT);
        user(updaterAccount, null);
        user(account(otherAdmin), other);
        // The chief is flagged as EDDS administrator after account resets that flag to false.
        UserAccountCreate chiefAccount = account(chief);
        chiefAccount.setEddsAdminUser(true);
        user(chiefAccount, mission);
        // The group is created after gina and the planner role exist, since it names both.
        GroupData group = new GroupData();
        group.setName("planners");
        group.setEnablingStatus(true);
        group.getRoleList().add("planner");
        group.getUserList().add(gina);
        manage(r -> r.setGroup(new Group()), r -> r.getGroup().setCreate(group));
        // Suspension comes last so paul is assigned commander while the role is still enabled.
        manage(r -> r.setRole(new Role()), r -> r.getRole().setSuspend("commander"));
    }

    /**
     * Each data access set holds a single DARC access of the given element.
     */
    private void dataAccessSet(String name, DataAccessDataElement element) throws Exception {
        DataAccessData data = new DataAccessData();
        data.setName(name);
        DataSourceAccess access = new DataSourceAccess();
        access.setDataSource(DataSource.DARC);
        access.setDataAccessDataElement(element);
        data.getDataSourceAccessList().add(access);
        manage(r -> r.setDataAccessSet(new DataAccessSet()), r -> r.getDataAccessSet().setCreate(data));
    }

    private void operationSet(String name, OperationElement... operations) throws Exception {
        OperationSetData data = new OperationSetData();
        data.setName(name);
        data.getOperationList().addAll(Arrays.asList(operations));
        manage(r -> r.setOperationSet(new OperationSet()), r -> r.getOperationSet().setCreate(data));
    }

    private void role(String name, int priority, String[] dataAccessSets, String... operationSets) throws Exception {
        UserRole role = new UserRole();
        role.setName(name);
        role.setDescription(name);
        role.setPriority(priority);
        role.setEnablingStatus(true);
        role.getDataAccessSet().addAll(Arrays.asList(dataAccessSets));
        role.getOperationSet().addAll(Arrays.asList(operationSets));
        manage(r -> r.setRole(new Role()), r -> r.getRole().setCreate(role));
    }

    /**
     * Roles are always bound to this.mission, never to other; adminOf may name either mission, and
     * null skips the admin entry.
     */
    private void user(UserAccountCreate create, String adminOf, String... roles) throws Exception {
        if (adminOf != null) {
            create.getMissionAdminList().add(adminOf);
        }
        if (roles.length > 0) {
            UserMissionElement element = new UserMissionElement();
            element.setMissionId(mission);
            element.getRoleList().addAll(Arrays.asList(roles));
            create.getMissionList().add(element);
        }
        manage(r -> r.setUserAccount(new UserAccount()), r -> r.getUserAccount().setCreate(create));
    }

    /**
     * Every account starts enabled, with the same password and all the other flags false; callers
     * switch on what they need.
     */
    private static UserAccountCreate account(String name) {
        UserAccountCreate create = new UserAccountCreate();
        create.setName(name);
        create.setPassword("unused");
        create.setEnablingStatus(true);
        create.setEddsAdminUser(false);
        create.setCentralLdapUser(false);
        create.setForcePwdChange(false);
        create.setPasswordExpiration(false);
        return create;
    }

    /**
     * Steps run in the given order on one fresh request; the first sets the empty sub-object and
     * the second fills it, so swapping them would dereference a sub-object not yet set.
     */
    @SafeVarargs
    private final void manage(Consumer<AccountRequest>... steps) throws Exception {
        AccountRequest request = new AccountRequest();
        for (Consumer<AccountRequest> step : steps) {
            step.accept(request);
        }
        User admin = new User();
        admin.setUserName("admin");
        AccountRequestMessagePart message = new AccountRequestMessagePart();
        message.setUser(admin);
        message.setMissionId(mission);
        message.setAccountRequest(request);
        // An empty reply means success; any error text makes the assertion fail with that text as
        // the difference.
        assertEquals("", ServerTestSupport.bean("userManagement", UserManagement.class).performUserManagementRequest(message));
    }
}
