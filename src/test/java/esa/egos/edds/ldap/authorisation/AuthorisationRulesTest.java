/*
 * Checks, through helper beans taken from the running server, the rules the authorisation helpers
 * share. The account read for "admin" passes batch, stream and data source checks in both
 * missions, the mission administrator passes only in d.mission, and d.kate passes only as far as
 * her roles allow. Each check builds a message part with Requests.batch or Requests.stream and
 * reads isAuthorised on the returned AuthorisationResponse. The second test shows that a suspended
 * role adds nothing to batch, transformation, request type, log, group section or group change
 * checks, while an enabled role with the same group operations does.
 */
package esa.egos.edds.ldap.authorisation;

import static esa.egos.edds.ldap.authorisation.Requests.batch;
import static esa.egos.edds.ldap.authorisation.Requests.operator;
import static esa.egos.edds.ldap.authorisation.Requests.stream;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.Directory;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.UserAccountDetails;

/**
 * Rules the authorisation helpers share: EDDS administrators pass in every mission, mission
 * administrators in their own, everybody else by the enabled roles they hold.
 */
public class AuthorisationRulesTest {

    @Test
    public void administratorsPassEverywhereMissionAdministratorsInTheirMissionOthersByRole() throws Exception {
        // Directory.get() supplies the user and mission names looked up here; d.mission and
        // d.other are the missions compared throughout.
        Directory d = Directory.get();
        BatchRequestAuthorisationHelper batches = ServerTestSupport.bean(BatchRequestAuthorisationHelper.class);
        StreamRequestAuthorisationHelper streams = ServerTestSupport.bean(StreamRequestAuthorisationHelper.class);
        UserAccountDetails admin = operator("admin");
        UserAccountDetails missionAdmin = operator(d.missionAdmin);

        // a scheduled PKT_TC request: no role of the mission gives it (the commander's is suspended)
        for (String mission : new String[] {d.mission, d.other}) {
            // batch with tc and repeating both true builds a scheduled PKT_TC request, which the
            // comment above says no role of the mission grants, so a pass here can come only from
            // administrator rights.
            assertTrue(batches.isAuthorisedForPerformingBatchRequest(admin, batch(mission, "admin", null, true, true)).isAuthorised());
            assertTrue(streams.isAuthorisedForPerformingStreamRequest(admin, stream(mission, "admin", true)).isAuthorised());
            assertTrue(batches.isAuthorisedForDataSource(mission, admin, DataSource.FARC).isAuthorised());
        }
        // The same scheduled PKT_TC request passes for the mission administrator in his own
        // mission and fails in d.other, for batch and stream requests alike, and a DARC data
        // source check in d.other fails too.
        assertTrue(batches.isAuthorisedForPerformingBatchRequest(missionAdmin, batch(d.mission, d.missionAdmin, null, true, true)).isAuthorised());
        assertTrue(streams.isAuthorisedForPerformingStreamRequest(missionAdmin, stream(d.mission, d.missionAdmin, true)).isAuthorised());
        assertFalse(batches.isAuthorisedForPerformingBatchRequest(missionAdmin, batch(d.other, d.missionAdmin, null, true, true)).isAuthorised());
        assertFalse(streams.isAuthorisedForPerformingStreamRequest(missionAdmin, stream(d.other, d.missionAdmin, true)).isAuthorised());
        assertFalse(batches.isAuthorisedForDataSource(d.other, missionAdmin, DataSource.DARC).isAuthorised());
        UserAccountDetails kate = operator(d.kate);
        // d.kate's roles are expected to allow an immediate PKT_TM request but not an immediate
        // PKT_TC one, and nothing in d.other, so the role check depends on both data type and
        // mission.
        assertFalse(batches.isAuthorisedForPerformingBatchRequest(kate, batch(d.mission, d.kate, null, true, false)).isAuthorised());
        assertTrue(batches.isAuthorisedForPerformingBatchRequest(kate, batch(d.mission, d.kate, null, false, false)).isAuthorised());
        assertFalse(batches.isAuthorisedForPerformingBatchRequest(kate, batch(d.other, d.kate, null, false, false)).isAuthorised());
    }

    @Test
    public void aSuspendedRoleGivesNoRights() throws Exception {
        Directory d = Directory.get();
        // paul's commander role, suspended, holds tcSet (PKT_TC), scheduling and groupAdmin
        UserAccountDetails paul = operator(d.paul);
        BatchRequestAuthorisationHelper batches = ServerTestSupport.bean(BatchRequestAuthorisationHelper.class);
        assertFalse(batches.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.paul, null, true, false)).isAuthorised());
        // Naming the suspended role fails with a message that names the user and the role.
        AuthorisationResponse named = batches.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.paul, "commander", true, false));
        assertFalse(named.isAuthorised());
        assertTrue(named.getMessage().contains("User " + d.paul + " does not have permission to use role: commander"));
        assertFalse(batches.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.paul, null, false, true)).isAuthorised());
        assertFalse(batches.isAuthorisedForTransformations(d.mission, paul, DataAccessDataElement.PKT_TC).isAuthorised());
        // getAllowedRequestTypes takes a user name, not account details; the suspended role's
        // tcSet must not appear as any PKT_TC entry.
        assertTrue(batches.getAllowedRequestTypes(d.paul).stream()
                .noneMatch(access -> access.getDataAccessDataElement() == DataAccessDataElement.PKT_TC));

        UserManagementAuthorisationHelper users = ServerTestSupport.bean(UserManagementAuthorisationHelper.class);
        // The suspended role also gives neither log permission nor the right to manage d.mission's
        // groups.
        assertFalse(users.checkIfUserHasLogPermission(paul).isAuthorised());
        assertFalse(users.isAuthorisedForMissionGroups(paul, d.mission));

        // the same group operations in kate's enabled keeper role do allow creating a group
        GroupData data = new GroupData();
        // The same create request, for group "new" carrying the keeper role, is checked for d.paul
        // and for d.kate, so only the caller differs.
        data.setName("new");
        data.getRoleList().add("keeper");
        Group create = new Group();
        create.setCreate(data);
        MissionManagementAuthorisationHelper missions = ServerTestSupport.bean(MissionManagementAuthorisationHelper.class);
        assertFalse(missions.isAuthorisedForChangingGroups(paul, create, d.mission).isAuthorised());
        assertTrue(missions.isAuthorisedForChangingGroups(operator(d.kate), create, d.mission).isAuthorised());
    }
}
