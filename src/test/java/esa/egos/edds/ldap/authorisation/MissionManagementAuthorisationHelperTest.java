/*
 * Checks MissionManagementAuthorisationHelper from the server's bean context. A group change
 * passes when the caller's enabled roles in the target mission hold the operations it needs, while
 * d.kate's changes to data access sets, operation sets, quota sets, roles and missions are all
 * expected to be refused. The same request objects are then reused for the mission administrator,
 * who passes in d.mission and fails in d.other, while operator("admin") may delete d.other.
 * createGroup builds a create request for group "new" carrying one role name.
 */
package esa.egos.edds.ldap.authorisation;

import static esa.egos.edds.ldap.authorisation.Requests.operator;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.Directory;
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataAccessSet;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.OperationSet;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.QuotaSet;
import esa.egos.edds.model.Role;
import esa.egos.edds.model.UserAccountDetails;

/** MissionManagementAuthorisationHelper through the server's context, on a directory the user management requests filled. */
public class MissionManagementAuthorisationHelperTest {

    @Test
    public void changesNeedTheOperationInAnEnabledRoleOfTheMission() throws Exception {
        Directory d = Directory.get();
        MissionManagementAuthorisationHelper helper = ServerTestSupport.bean(MissionManagementAuthorisationHelper.class);
        // kate's keeper role: CREATE_GROUP and SUSPEND_GROUP, data access DARC PKT_TM
        UserAccountDetails kate = operator(d.kate);

        // Creating a group that carries her own keeper role passes.
        assertTrue(helper.isAuthorisedForChangingGroups(kate, createGroup("keeper"), d.mission).isAuthorised());
        // the planner's operations are not all hers
        assertFalse(helper.isAuthorisedForChangingGroups(kate, createGroup("planner"), d.mission).isAuthorised());
        // "planners" only names the target group; suspending it passes in d.mission and fails in
        // d.other, so the right is per mission, and deleting it fails because keeper's operations
        // hold no group delete.
        Group suspend = new Group();
        suspend.setSuspend("planners");
        assertTrue(helper.isAuthorisedForChangingGroups(kate, suspend, d.mission).isAuthorised());
        assertFalse(helper.isAuthorisedForChangingGroups(kate, suspend, d.other).isAuthorised());
        Group delete = new Group();
        delete.setDelete("planners");
        assertFalse(helper.isAuthorisedForChangingGroups(kate, delete, d.mission).isAuthorised());

        // A data access set create with one DARC PKT_TM entry, the same data access keeper has, is
        // still refused, so holding a data access does not give the right to define one.
        DataAccessSet dataAccess = new DataAccessSet();
        dataAccess.setCreate(new DataAccessData());
        DataSourceAccess tm = new DataSourceAccess();
        tm.setDataSource(DataSource.DARC);
        tm.setDataAccessDataElement(DataAccessDataElement.PKT_TM);
        dataAccess.getCreate().getDataSourceAccessList().add(tm);
        assertFalse(helper.isAuthorisedForChangingDataAccessSets(kate, dataAccess, d.mission).isAuthorised());
        // The operation set create, the quota set delete of "any", the role suspend and the
        // mission delete are likewise refused for her; these objects are reused unchanged for the
        // administrators below.
        OperationSet operations = new OperationSet();
        operations.setCreate(new OperationSetData());
        operations.getCreate().getOperationList().add(OperationElement.CREATE_GROUP);
        assertFalse(helper.isAuthorisedForChangingOperationSets(kate, operations, d.mission).isAuthorised());
        QuotaSet quota = new QuotaSet();
        quota.setDelete("any");
        assertFalse(helper.isAuthorisedForChangingQuotaSets(kate, quota, d.mission).isAuthorised());
        Role role = new Role();
        role.setSuspend("observer");
        assertFalse(helper.isAuthorisedForChangingRoles(kate, role, d.mission).isAuthorised());
        Mission mission = new Mission();
        mission.setDelete(d.mission);
        assertFalse(helper.isAuthorisedForChangingMissions(kate, mission).isAuthorised());

        // administrators: all of it, a mission administrator in his mission only
        UserAccountDetails missionAdmin = operator(d.missionAdmin);
        // The mission administrator passes each of the same requests in d.mission, but a role
        // change in d.other and deleting d.other are refused.
        assertTrue(helper.isAuthorisedForChangingDataAccessSets(missionAdmin, dataAccess, d.mission).isAuthorised());
        assertTrue(helper.isAuthorisedForChangingOperationSets(missionAdmin, operations, d.mission).isAuthorised());
        assertTrue(helper.isAuthorisedForChangingQuotaSets(missionAdmin, quota, d.mission).isAuthorised());
        assertTrue(helper.isAuthorisedForChangingRoles(missionAdmin, role, d.mission).isAuthorised());
        assertTrue(helper.isAuthorisedForChangingMissions(missionAdmin, mission).isAuthorised());
        assertFalse(helper.isAuthorisedForChangingRoles(missionAdmin, role, d.other).isAuthorised());
        Mission other = new Mission();
        other.setDelete(d.other);
        assertFalse(helper.isAuthorisedForChangingMissions(missionAdmin, other).isAuthorised());
        // The account read for "admin" may delete d.other where the mission administrator may not.
        assertTrue(helper.isAuthorisedForChangingMissions(operator("admin"), other).isAuthorised());
    }

    /**
     * The group is always named "new"; only the single entry in its role list varies between
     * calls.
     */
    private static Group createGroup(String role) {
        GroupData data = new GroupData();
        data.setName("new");
        data.getRoleList().add(role);
        Group group = new Group();
        group.setCreate(data);
        return group;
    }
}
