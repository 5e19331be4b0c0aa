/*
 * Asks LdapWebServerHelper, taken from the server context, what each user of Directory.get() may
 * see: the missions listed, their domains, the enabled roles, the mission details and the users.
 * Results for "admin", d.missionAdmin, d.paul, d.gina and d.kate are set against the calls made
 * without a user. Most results are compared as sets, so their order does not matter.
 */
package esa.egos.edds.ldap.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.Directory;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.MissionDetailsList;
import esa.egos.edds.model.UserMissionElement;

/**
 * LdapWebServerHelper's directory look-ups through the server's context, per user: what an EDDS
 * administrator, a mission administrator and plain users get.
 */
public class LdapWebServerHelperDirectoryTest {

    @Test
    public void missionsRolesDetailsAndUsersFollowTheUsersRights() throws Exception {
        Directory d = Directory.get();
        LdapWebServerHelper web = ServerTestSupport.bean(LdapWebServerHelper.class);

        List<String> all = web.getMissions().getMissionsListElement();
        assertTrue(all.containsAll(Arrays.asList(d.mission, d.other)));
        // Equal lists, order included: the EDDS administrator sees every mission, just like the
        // call without a user.
        assertEquals(all, web.getMissions("admin").getMissionsListElement());
        assertEquals(Arrays.asList(d.mission), web.getMissions(d.missionAdmin).getMissionsListElement());
        // gina reaches d.mission only through the planners group.
        assertEquals(Arrays.asList(d.mission), web.getMissions(d.gina).getMissionsListElement());
        MissionData paulsMission = web.getMissionsAndDomains(d.paul).getMissionData().get(0);
        assertEquals(Arrays.asList(d.mission + "-OPS", d.mission + "-TEST"), paulsMission.getDomainList());

        // enabled roles only: a mission administrator gets them all, a user those of his account and groups
        assertEquals(set("observer", "planner", "keeper"), set(web.getRoles(d.missionAdmin, d.mission).getRoleElement()));
        // paul holds observer and commander, but commander is disabled, so only observer comes
        // back.
        assertEquals(set("observer"), set(web.getRoles(d.paul, d.mission).getRoleElement()));
        assertEquals(set("planner"), set(web.getRoles(d.gina, d.mission).getRoleElement()));

        // details: in full without a user and for a mission administrator, only what a plain user may see
        MissionDetailsList full = web.getMissionDetails(d.mission);
        // Without a user nothing is filtered: three data access sets, two operation sets, one
        // group and all four roles, the disabled one included.
        assertEquals(3, full.getDataAccessDataList().size());
        assertEquals(2, full.getOperationSetDataList().size());
        assertEquals(1, full.getGroupDataList().size());
        assertEquals(4, full.getUserRoleList().size());
        assertEquals(4, web.getMissionDetails(d.mission, d.missionAdmin).getUserRoleList().size());
        MissionDetailsList paulsView = web.getMissionDetails(d.mission, d.paul);
        assertEquals(paulsMission.getDomainList(), paulsView.getDomainList());
        // paul still gets the domains, but groups, roles and data access stay empty for him.
        assertTrue(paulsView.getGroupDataList().isEmpty() && paulsView.getUserRoleList().isEmpty()
                && paulsView.getDataAccessDataList().isEmpty());
        // group operations in an enabled role open the details
        MissionDetailsList katesView = web.getMissionDetails(d.mission, d.kate);
        assertEquals(1, katesView.getGroupDataList().size());
        assertEquals(4, katesView.getUserRoleList().size());
        // getMissionRoles also counts the disabled role, giving four.
        assertEquals(4, web.getMissionRoles(d.mission).size());

        UserMissionElement paulsRoles = web.getUserAccountDetails(d.paul).getMissionList().get(0);
        // Unlike getRoles, the account details keep the disabled commander.
        assertEquals(set("observer", "commander"), set(paulsRoles.getRoleList()));

        Set<String> seenByMissionAdmin = set(web.getUsers(d.missionAdmin, false).getUsersListElement());
        assertTrue(seenByMissionAdmin.containsAll(Arrays.asList(d.missionAdmin, d.paul, d.gina, d.kate)));
        // The mission administrator's list leaves out the EDDS administrator, whereas
        // LdapLookupHelper.getAllUsers for the same mission includes "admin".
        assertFalse(seenByMissionAdmin.contains("admin"));
        assertTrue(web.getUsers("admin", false).getUsersListElement().contains(d.paul));
        // With the flag true, paul gets a list of exactly himself.
        assertEquals(Arrays.asList(d.paul), web.getUsers(d.paul, true).getUsersListElement());

        assertEquals(Integer.valueOf(3), web.getPriorityForRole("planner", d.mission));
        // A null role still gets a priority, 9, rather than null.
        assertEquals(Integer.valueOf(9), web.getPriorityForRole(null, d.mission));
    }

    /**
     * Two overloads: a List argument goes to the second one, since a List is not a String, and
     * literals go to this varargs one.
     */
    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static Set<String> set(List<String> values) {
        return new HashSet<>(values);
    }
}
