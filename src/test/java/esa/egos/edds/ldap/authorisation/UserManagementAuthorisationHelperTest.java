/*
 * Checks UserManagementAuthorisationHelper from the server's bean context. Account operations are
 * UserAccount objects with one field set through the account helper, checked for
 * operator("admin"), the mission administrator and d.paul; mission section rights and log
 * permission are then checked per mission. The other tests read a full account through
 * LdapLookupHelper, change its mission or mission administrator list and submit it as an update,
 * showing that an operator neither grants nor removes rights beyond his own and that a mission
 * administrator cannot act on the account read for "admin".
 */
package esa.egos.edds.ldap.authorisation;

import static esa.egos.edds.ldap.authorisation.Requests.operator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.Directory;
import esa.egos.edds.ldap.lookup.LdapLookupHelper;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserAttributes;
import esa.egos.edds.model.UserMissionElement;

/** UserManagementAuthorisationHelper through the server's context, on a directory the user management requests filled. */
public class UserManagementAuthorisationHelperTest {

    @Test
    public void accountOperationsMissionSectionsAndLogs() throws Exception {
        Directory d = Directory.get();
        UserManagementAuthorisationHelper helper = ServerTestSupport.bean(UserManagementAuthorisationHelper.class);
        UserAccountDetails admin = operator("admin");
        UserAccountDetails missionAdmin = operator(d.missionAdmin);
        UserAccountDetails paul = operator(d.paul);

        // A create in d.mission, a delete of d.paul, a suspend and resume of d.gina and an
        // attribute update of d.gina: each passes for both administrators and fails for d.paul.
        for (UserAccount operation : Arrays.asList(create(d.mission), account(a -> a.setDelete(d.paul)),
                account(a -> a.setSuspend(d.gina)), account(a -> a.setResume(d.gina)), attributes(d.gina))) {
            assertTrue(helper.isAuthorised(admin, operation).isAuthorised());
            assertTrue(helper.isAuthorised(missionAdmin, operation).isAuthorised());
            assertFalse(helper.isAuthorised(paul, operation).isAuthorised());
        }
        // The administrator may not suspend his own account, the mission administrator may not
        // create a user in d.other, and d.paul may update his own attributes.
        assertFalse(helper.isAuthorised(admin, account(a -> a.setSuspend("admin"))).isAuthorised());
        assertFalse(helper.isAuthorised(missionAdmin, create(d.other)).isAuthorised());
        assertTrue(helper.isAuthorised(paul, attributes(d.paul)).isAuthorised());

        // These section checks return a plain boolean, not an AuthorisationResponse; d.kate's
        // keeper operations give her d.mission's groups, while d.gina's roles do not.
        assertTrue(helper.isAuthorisedForMissionAccessSets(missionAdmin, d.mission));
        assertFalse(helper.isAuthorisedForMissionAccessSets(missionAdmin, d.other));
        assertTrue(helper.isAuthorisedForMissionOperationDataSets(missionAdmin, d.mission));
        assertTrue(helper.isAuthorisedForMissionQuotaSets(missionAdmin, d.mission));
        assertTrue(helper.isAuthorisedForMissionRoles(missionAdmin, d.mission));
        assertTrue(helper.isAuthorisedForMissionGroups(operator(d.kate), d.mission));
        assertFalse(helper.isAuthorisedForMissionGroups(operator(d.gina), d.mission));

        // getMissions lists the missions whose logs the caller may view: both missions for
        // operator("admin"), exactly d.mission for the mission administrator and for d.gina.
        assertTrue(helper.checkIfUserHasLogPermission(admin).getMissions().containsAll(Arrays.asList(d.mission, d.other)));
        assertEquals(Arrays.asList(d.mission), helper.checkIfUserHasLogPermission(missionAdmin).getMissions());
        // VIEW_LOG_FILE through the planner role of gina's group
        assertEquals(Arrays.asList(d.mission), helper.checkIfUserHasLogPermission(operator(d.gina)).getMissions());
    }

    @Test
    public void updateRightWithoutMissionsUpdatesAUserWhoKeepsHisMissions() throws Exception {
        Directory d = Directory.get();
        UserManagementAuthorisationHelper helper = ServerTestSupport.bean(UserManagementAuthorisationHelper.class);
        // an update that keeps gina's account as it is, missions included
        UserAccountDetails gina = ServerTestSupport.bean(LdapLookupHelper.class).lookUpUserAccountData(d.gina, true);
        // Submitting the account exactly as read is an update that changes nothing, so d.updater's
        // update right suffices when no mission is added or removed.
        UserAccount update = account(a -> a.setUpdate(gina));

        AuthorisationResponse response = helper.isAuthorised(operator(d.updater), update);
        // The response's messages serve as the assertion message, so a failure shows why the
        // update was refused.
        assertTrue(response.getMessageAsString(), response.isAuthorised());
    }

    @Test
    public void nothingBeyondTheOperatorsOwnRightsIsGivenOrTaken() throws Exception {
        Directory d = Directory.get();
        UserManagementAuthorisationHelper helper = ServerTestSupport.bean(UserManagementAuthorisationHelper.class);
        LdapLookupHelper lookup = ServerTestSupport.bean(LdapLookupHelper.class);
        // uma has the update right and no mission administrator rights: she neither adds one nor takes otto's
        UserAccountDetails otto = lookup.lookUpUserAccountData(d.otherAdmin, true);
        // The d.otherAdmin account is changed locally, first by adding d.mission to its mission
        // administrator list, then by clearing that list; d.updater's update is refused both
        // times.
        otto.getMissionAdminList().add(d.mission);
        assertFalse(helper.isAuthorised(operator(d.updater), account(a -> a.setUpdate(otto))).isAuthorised());
        otto.getMissionAdminList().clear();
        assertFalse(helper.isAuthorised(operator(d.updater), account(a -> a.setUpdate(otto))).isAuthorised());

        // only the administrator of paul's mission takes it from him
        UserAccountDetails paul = lookup.lookUpUserAccountData(d.paul, true);
        // Clearing d.paul's mission list removes him from d.mission: d.otherAdmin is refused and
        // d.missionAdmin allowed.
        paul.getMissionList().clear();
        assertFalse(helper.isAuthorised(operator(d.otherAdmin), account(a -> a.setUpdate(paul))).isAuthorised());
        assertTrue(helper.isAuthorised(operator(d.missionAdmin), account(a -> a.setUpdate(paul))).isAuthorised());

        // a mission administrator does not act on the EDDS administrator, who has no missions
        UserAccountDetails admin = lookup.lookUpUserAccountData("admin", true);
        // Suspend, attribute update and full update of the "admin" account are each refused for
        // the mission administrator.
        for (UserAccount operation : Arrays.asList(account(a -> a.setSuspend("admin")), attributes("admin"),
                account(a -> a.setUpdate(admin)))) {
            assertFalse(helper.isAuthorised(operator(d.missionAdmin), operation).isAuthorised());
        }
    }

    /**
     * A create of "newcomer", not an administrator, with one mission entry holding the observer
     * role; the mission argument decides which mission administrator may create it.
     */
    private static UserAccount create(String mission) {
        UserMissionElement element = new UserMissionElement();
        element.setMissionId(mission);
        element.getRoleList().add("observer");
        UserAccountCreate create = new UserAccountCreate();
        create.setName("newcomer");
        create.setEddsAdminUser(false);
        create.getMissionList().add(element);
        return account(a -> a.setCreate(create));
    }

    /**
     * Each operation is a fresh UserAccount with only the field the consumer sets, so each request
     * carries a single operation.
     */
    private static UserAccount account(Consumer<UserAccount> operation) {
        UserAccount account = new UserAccount();
        operation.accept(account);
        return account;
    }

    private static UserAccount attributes(String user) {
        UserAttributes attributes = new UserAttributes();
        attributes.setName(user);
        return account(a -> a.setUpdateUserAttributes(attributes));
    }
}
