/*
 * Stores a user's mission entries in LDAP under o=USERS, one entry per mission beneath that user's
 * o=Missions node, and mirrors inserts and deletes as FTP links through FtpMessagingHelper. Reads
 * build a DN with the two builders and map entries through EddsUserMissionContextMapper; a missing
 * node gives an empty map or null instead of an exception. Insert binds the entry and then adds
 * the FTP link, while delete removes the link first and then unbinds. Update reads the stored
 * entry first, so only changed attributes are sent.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.ldap.dao.EddsUserMissionDao;
import esa.egos.edds.ldap.dto.EddsUserMissionDto;
import esa.egos.edds.ldap.mappers.EddsUserMissionContextMapper;
import esa.egos.edds.messaging.FtpMessagingHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Name;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapNameBuilder;
import org.springframework.stereotype.Component;

@Component
public class EddsUserMissionDaoImpl implements EddsUserMissionDao {

    @Autowired
    @Qualifier(value = "ldapTemplate")
    private LdapTemplate ldapTemplate;

    @Autowired
    private FtpMessagingHelper ftpHelper;

    /**
     * Container of all of one user's missions; LdapNameBuilder.add puts each new RDN in front, so
     * user alice gives o=Missions,cn=alice,o=USERS.
     */
    protected Name buildEddsUserMissionsDn(String username) {
        return LdapNameBuilder
                .newInstance("o=USERS")
                .add("cn", username)
                .add("o", "Missions")
                .build();
    }

    /**
     * One RDN deeper than buildEddsUserMissionsDn: user alice and mission M1 give
     * cn=M1,o=Missions,cn=alice,o=USERS, so the searches there find entries bound here.
     */
    protected Name buildEddsUserMissionDn(String username, String missionId) {
        return LdapNameBuilder
                .newInstance("o=USERS")
                .add("cn", username)
                .add("o", "Missions")
                .add("cn", missionId)
                .build();
    }

    @Override
    public Map<String, EddsUserMissionDto> getEddsUserMissionDetails(String username) {
        // NameNotFoundException means the user has no Missions container yet, which counts as
        // having no missions.
        try {
            // The objectClass filter matters because the search covers the subtree under the
            // Missions node, and that subtree also holds the role entries EddsUserRoleDaoImpl
            // binds beneath each mission.
            LdapQuery query = LdapQueryBuilder.query()
                    .base(buildEddsUserMissionsDn(username))
                    .where("objectClass").is("UserMissionElement");
            List<EddsUserMissionDto> missions = ldapTemplate.search(query, new EddsUserMissionContextMapper());

            // Keyed by mission id; if two entries share an id, the one found later in the search
            // replaces the earlier one.
            Map<String, EddsUserMissionDto> missionsMap = new HashMap<>();
            for (EddsUserMissionDto mission : missions) {
                missionsMap.put(mission.getMissionId(), mission);
            }
            return missionsMap;
        } catch (NameNotFoundException ne) {
            return new HashMap<String, EddsUserMissionDto>();
        }
    }

    @Override
    public EddsUserMissionDto getEddsUserMission(String username, String missionId) {
        try {
            // Returns null rather than throwing when the entry is absent, so callers must check
            // for null.
            return ldapTemplate.lookup(buildEddsUserMissionDn(username, missionId), new EddsUserMissionContextMapper());
        } catch (NameNotFoundException ne) {
            return null;
        }
    }

    /**
     * objectClass is always written, other fields only when non-null, so on update a null field
     * leaves the stored attribute as it is; the Boolean flag is stored as the string true or
     * false.
     */
    protected void mapToContext(EddsUserMissionDto mission, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "UserMissionElement");
        if (mission.getMissionId() != null)
            context.setAttributeValue("cn", mission.getMissionId());
        if (mission.isAssignedFromGroup() != null)
            context.setAttributeValue("AssignedFromGroup", String.valueOf(mission.isAssignedFromGroup()));
    }

    @Override
    public void insertEddsUserMission(String username, EddsUserMissionDto eddsUserMissionDto) {
        // The DN leaf is the DTO's mission id, the same value mapToContext writes as cn, so the
        // two agree.
        Name userMissionDn = buildEddsUserMissionDn(username, eddsUserMissionDto.getMissionId());

        DirContextAdapter eddsUserMissionContext = new DirContextAdapter(userMissionDn);
        mapToContext(eddsUserMissionDto, eddsUserMissionContext);

        // Binding comes before the FTP call, so a failed bind (entry already present, or the
        // user's Missions container missing) creates no link.
        ldapTemplate.bind(userMissionDn, eddsUserMissionContext, null);
        ftpHelper.addUserMissionLink(username, eddsUserMissionDto.getMissionId());
    }

    @Override
    public void updateEddsUserMission(String username, EddsUserMissionDto eddsUserMissionDto) {
        Name userMissionDn = buildEddsUserMissionDn(username, eddsUserMissionDto.getMissionId());

        // The looked-up adapter tracks changes against the stored attributes, so
        // getModificationItems returns only what mapToContext altered.
        DirContextAdapter eddsUserMissionContext = (DirContextAdapter) ldapTemplate.lookup(userMissionDn);
        mapToContext(eddsUserMissionDto, eddsUserMissionContext);

        ldapTemplate.modifyAttributes(userMissionDn, eddsUserMissionContext.getModificationItems());
    }

    @Override
    public void deleteEddsUserMission(String username, String missionId) {
        // The FTP link goes first; unbind with true is recursive and also deletes any role entries
        // stored beneath the mission.
        ftpHelper.removeUserMissionLink(username, missionId);
        ldapTemplate.unbind(buildEddsUserMissionDn(username, missionId), true);
    }

}
