/*
 * Reads back through LdapLookupHelper, taken from the server context, what the directory from
 * Directory.get() holds for d.mission and d.other. The first test walks roles, groups, data access
 * sets, operation sets and domains, then checks who is a user or an administrator of which
 * mission. The second test stores a mission with only a name through MissionDao and reads back its
 * domains.
 */
package esa.egos.edds.ldap.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.Directory;
import esa.egos.edds.ldap.dao.MissionDao;
import esa.egos.edds.ldap.dto.MissionDto;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserRole;

/** LdapLookupHelper through the server's context, on a directory the user management requests filled. */
public class LdapLookupHelperTest {

    @Test
    public void looksUpWhatManagementStored() throws Exception {
        Directory d = Directory.get();
        LdapLookupHelper ldap = ServerTestSupport.bean(LdapLookupHelper.class);

        UserRole commander = ldap.lookUpUserRole("commander", d.mission);
        assertEquals(Integer.valueOf(1), commander.getPriority());
        assertFalse(commander.isEnablingStatus());
        assertEquals(Arrays.asList("tcSet"), commander.getDataAccessSet());
        // Four roles, where the enabled-role query in LdapWebServerHelperDirectoryTest yields
        // three, so this count also takes in the disabled commander.
        assertEquals(4, ldap.lookUpAllUserRoles(d.mission).size());
        GroupData planners = ldap.lookUpGroupData("planners", d.mission);
        assertEquals(Arrays.asList(d.gina), planners.getUserList());
        assertEquals(Arrays.asList("planner"), planners.getRoleList());
        DataSourceAccess access = ldap.lookUp("tmSet", d.mission).getDataSourceAccessList().get(0);
        // Joining source and element with a space checks both fields in one assertion.
        assertEquals("DARC PKT_TM", access.getDataSource() + " " + access.getDataAccessDataElement());
        assertEquals(Arrays.asList(OperationElement.SCHEDULE_REQUEST, OperationElement.VIEW_LOG_FILE),
                ldap.lookUpOperationSetData("scheduling", d.mission).getOperationList());
        // List equality is ordered, so the domains must come back with OPS before TEST.
        assertEquals(Arrays.asList(d.mission + "-OPS", d.mission + "-TEST"), ldap.lookUp(d.mission).getDomainList());

        // all users of a mission: EDDS administrators, its administrators and its members (also through a group)
        assertTrue(ldap.getAllUsers(d.mission).containsAll(Arrays.asList("admin", d.missionAdmin, d.paul, d.gina, d.kate)));
        assertFalse(ldap.getAllUsers(d.mission).contains(d.updater));
        // "admin" counts as a user of every mission, d.other included, while d.missionAdmin
        // belongs to d.mission only.
        assertTrue(ldap.getAllUsers(d.other).contains("admin"));
        assertFalse(ldap.getAllUsers(d.other).contains(d.missionAdmin));
        // Compared as sets, since the order of paul's roles is not fixed; the disabled commander
        // is listed here as well.
        assertEquals(new HashSet<>(Arrays.asList("observer", "commander")), new HashSet<>(ldap.getAllUserRoles(d.paul, d.mission)));
        assertEquals(Arrays.asList("planner"), ldap.getAllUserRoles(d.gina, d.mission));

        // a user's account with or without what a group gave
        assertTrue(ldap.lookUpUserAccountData(d.gina, false).getMissionList().isEmpty());
        // With the second argument true, what groups gave is included: gina's account alone has no
        // mission, but the planners group puts her in d.mission.
        UserMissionElement fromGroup = ldap.lookUpUserAccountData(d.gina, true).getMissionList().get(0);
        // The role list prints through List.toString, so a single role reads "[planner]".
        assertEquals(d.mission + " [planner]", fromGroup.getMissionId() + " " + fromGroup.getRoleList());

        assertTrue(ldap.isEddsAdminUser("admin"));
        assertFalse(ldap.isEddsAdminUser(d.missionAdmin));
        // An EDDS administrator passes as mission administrator even of d.other, where
        // d.missionAdmin does not.
        assertTrue(ldap.isEddsMissionAdminUser("admin", d.other));
        assertTrue(ldap.isEddsMissionAdminUser(d.missionAdmin, d.mission));
        assertFalse(ldap.isEddsMissionAdminUser(d.missionAdmin, d.other));
        assertFalse(ldap.isEddsMissionAdminUser(d.paul, d.mission));
    }

    @Test
    public void aMissionStoredWithoutDomainsHasNone() throws Exception {
        MissionDto bare = new MissionDto();
        // The nanoTime suffix gives the mission a new name on each run against the same directory.
        bare.setMissionName("BARE-" + System.nanoTime());
        ServerTestSupport.bean(MissionDao.class).insertMission(bare);
        // A mission stored without domains yields an empty list, not null, or isEmpty would throw.
        assertTrue(ServerTestSupport.bean(LdapLookupHelper.class).lookUp(bare.getMissionName()).getDomainList().isEmpty());
    }
}
