/*
 * Exercises BatchRequestAuthorisationHelper taken from the server's bean context on the directory
 * named by Directory.get(). The first test varies one user's batch request by data type, schedule,
 * named role, the request's user name and mission, then checks data sources and transformation
 * elements directly. The second checks that getAllowedRequestTypes returns a set of
 * DataSourceAccess entries without a duplicate where one role reaches a user twice, and how far
 * administrator rights reach.
 */
package esa.egos.edds.ldap.authorisation;

import static esa.egos.edds.ldap.authorisation.Requests.batch;
import static esa.egos.edds.ldap.authorisation.Requests.operator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.Directory;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.UserAccountDetails;

/** BatchRequestAuthorisationHelper through the server's context, on a directory the user management requests filled. */
public class BatchRequestAuthorisationHelperTest {

    @Test
    public void batchRequestsFollowTheDataAccessAndOperationsOfTheUsersRoles() throws Exception {
        Directory d = Directory.get();
        BatchRequestAuthorisationHelper helper = ServerTestSupport.bean(BatchRequestAuthorisationHelper.class);
        UserAccountDetails paul = operator(d.paul);
        UserAccountDetails gina = operator(d.gina);

        // An immediate PKT_TM request in d.mission in d.paul's own name passes; setting only the
        // tc flag, which makes it a PKT_TC request, fails with the generic permission message.
        assertTrue(helper.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.paul, null, false, false)).isAuthorised());
        AuthorisationResponse tc = helper.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.paul, null, true, false));
        assertFalse(tc.isAuthorised());
        assertTrue(tc.getMessage().contains("User does not have the required permissions to perform the request"));
        // scheduling needs SCHEDULE_REQUEST: the planner (gina's through her group) has it, the observer not
        assertTrue(helper.isAuthorisedForPerformingBatchRequest(gina, batch(d.mission, d.gina, null, false, true)).isAuthorised());
        // Naming observer confines the check to that role: its data access allows the immediate
        // PKT_TM request, its operations do not allow the repeating one.
        assertTrue(helper.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.paul, "observer", false, false)).isAuthorised());
        assertFalse(helper.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.paul, "observer", false, true)).isAuthorised());
        // a role the user does not hold, a request in another user's name
        assertFalse(helper.isAuthorisedForPerformingBatchRequest(gina, batch(d.mission, d.gina, "observer", false, false)).isAuthorised());
        // d.paul asking in d.gina's name fails even though the same request in his own name
        // passes, so the request's user must match the caller.
        assertFalse(helper.isAuthorisedForPerformingBatchRequest(paul, batch(d.mission, d.gina, null, false, false)).isAuthorised());

        // Direct checks on d.paul's data access in d.mission: DARC is reachable and FARC is not;
        // among transformation elements PKT_TM is and PARAM is not.
        assertTrue(helper.isAuthorisedForDataSource(d.mission, paul, DataSource.DARC).isAuthorised());
        assertFalse(helper.isAuthorisedForDataSource(d.mission, paul, DataSource.FARC).isAuthorised());
        assertTrue(helper.isAuthorisedForTransformations(d.mission, paul, DataAccessDataElement.PKT_TM).isAuthorised());
        assertFalse(helper.isAuthorisedForTransformations(d.mission, paul, DataAccessDataElement.PARAM).isAuthorised());
    }

    @Test
    public void allowedRequestTypesNameEachTypeOnce() throws Exception {
        Directory d = Directory.get();
        BatchRequestAuthorisationHelper helper = ServerTestSupport.bean(BatchRequestAuthorisationHelper.class);

        // gina's planner role counts through her account's mission entry and through her group
        Set<DataSourceAccess> gina = helper.getAllowedRequestTypes(d.gina);
        // A size of one although the planner role reaches d.gina twice shows the duplicate
        // collapses in the set; contains with a newly built entry below holds only if
        // DataSourceAccess equality compares field values.
        assertEquals(1, gina.size());
        DataSourceAccess only = gina.iterator().next();
        // Joining the three fields into one string makes a failure show all of them at once.
        assertEquals(d.mission + " DARC PKT_TM", only.getMissionId() + " " + only.getDataSource() + " " + only.getDataAccessDataElement());
        assertTrue(gina.contains(access(d.mission, DataSource.DARC, DataAccessDataElement.PKT_TM)));

        // a mission administrator: every type, in his mission only
        Set<DataSourceAccess> missionAdmin = helper.getAllowedRequestTypes(d.missionAdmin);
        // The mission administrator is expected to get every combination, including FARC
        // ARCHIVE_FILE, and allMatch confirms that every entry carries d.mission.
        assertTrue(missionAdmin.contains(access(d.mission, DataSource.FARC, DataAccessDataElement.ARCHIVE_FILE)));
        assertTrue(missionAdmin.stream().allMatch(access -> d.mission.equals(access.getMissionId())));

        // an EDDS administrator who also administers one mission: every type, in every mission
        Set<DataSourceAccess> chief = helper.getAllowedRequestTypes(d.chief);
        // d.chief also gets FARC ARCHIVE_FILE in d.other, so his right over every mission is not
        // narrowed to the one mission he administers.
        assertTrue(chief.contains(access(d.other, DataSource.FARC, DataAccessDataElement.ARCHIVE_FILE)));
    }

    /**
     * Builds an expected entry for contains; being a new object, it can match a returned entry
     * only through equals.
     */
    private static DataSourceAccess access(String mission, DataSource source, DataAccessDataElement element) {
        DataSourceAccess access = new DataSourceAccess();
        access.setMissionId(mission);
        access.setDataSource(source);
        access.setDataAccessDataElement(element);
        return access;
    }
}
