/*
 * Creates, reads, updates and removes mission entries of class MissionDetails directly under
 * o=MISSIONS, and keeps each mission's FTP directory in step through FtpMessagingHelper. Inserting
 * binds the mission entry, creates its directory, then binds five organization containers beneath
 * it, which the other DAOs use as search bases and bind parents. Update sends only changed
 * attributes and then updates the directory. Delete removes the directory first, using the entry
 * read back, then unbinds the whole subtree.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dao.MissionDao;
import esa.egos.edds.ldap.dto.MissionDto;
import esa.egos.edds.ldap.mappers.MissionContextMapper;
import esa.egos.edds.messaging.FtpMessagingHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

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
public class MissionDaoImpl implements MissionDao {

    @Autowired
    @Qualifier(value = "ldapTemplate")
    private LdapTemplate ldapTemplate;

    @Autowired
    private FtpMessagingHelper ftpHelper;

    /**
     * Mission DN, e.g. mission M1 gives cn=M1,o=MISSIONS; each container builder below adds one o=
     * RDN in front of it.
     */
    protected Name buildMissionDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .build();
    }

    /**
     * These container DNs must stay in step with the ones other DAOs build, such as the
     * UsersGroups node in GroupDaoImpl and the OperationDataSets node in OperationDataSetDaoImpl.
     */
    protected Name buildQuotaDataSetsDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "QuotaDataSets")
                .build();
    }

    protected Name buildUsersGroupsDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "UsersGroups")
                .build();
    }

    protected Name buildDataAccessSetsDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "DataAccessSets")
                .build();
    }

    protected Name buildOperationDataSetsDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "OperationDataSets")
                .build();
    }

    protected Name buildUsersRolesDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "UsersRoles")
                .build();
    }

    @Override
    public List<MissionDto> getAllMissions() {
        try {
            // Missions are picked out by the MissionDetails objectClass filter rather than by a
            // mission-specific base.
            LdapQuery query = LdapQueryBuilder.query()
                    .base("")
                    .where("objectClass").is("MissionDetails");
            return ldapTemplate.search(query, new MissionContextMapper());
        } catch (NameNotFoundException ne) {
            return new ArrayList<MissionDto>();
        }
    }

    @Override
    public MissionDto getMission(String missionId) {
        try {
            // Null comes back when no entry exists for this id.
            return ldapTemplate.lookup(buildMissionDn(missionId), new MissionContextMapper());
        } catch (NameNotFoundException ne) {
            return null;
        }
    }

    /**
     * The mission name is both cn and the DN leaf; disk space values are stored through toString,
     * and only non-null fields are written, so an update with a null field keeps the stored value.
     */
    protected void mapToContext(MissionDto mission, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "MissionDetails");
        if (mission.getMissionName() != null)
            context.setAttributeValue("cn", mission.getMissionName());
        if (mission.getDomains() != null)
            context.setAttributeValue("Domains", Utility.convertListForLdap(mission.getDomains()));
        if (mission.getMaxDiskSpace() != null)
            context.setAttributeValue("MaxDiskSpace", mission.getMaxDiskSpace().toString());
        if (mission.getUsedDiskSpace() != null)
            context.setAttributeValue("DiskSpaceUsed", mission.getUsedDiskSpace().toString());
    }

    @Override
    public void insertMission(MissionDto missionDto) {
        Name missionDn = buildMissionDn(missionDto.getMissionName());

        DirContextAdapter missionContext = new DirContextAdapter(missionDn);
        mapToContext(missionDto, missionContext);
        // These run after mapToContext and overwrite any disk-space values from the DTO, so a new
        // mission starts with 0 for both; only updateMission can set other values.
        missionContext.setAttributeValue("MaxDiskSpace", BigInteger.ZERO.toString());
        missionContext.setAttributeValue("DiskSpaceUsed", BigInteger.ZERO.toString());

        // The mission entry is bound before its containers, since LDAP requires a parent entry to
        // exist before anything is bound beneath it.
        ldapTemplate.bind(missionDn, missionContext, null);

        // The directory is created between the mission bind and the container binds; if a later
        // bind fails, the mission entry and directory both remain.
        ftpHelper.createMissionDirectory(missionDto);

        Name quotaDataSetsDn = buildQuotaDataSetsDn(missionDto.getMissionName());
        DirContextAdapter quotaDataSetsContext = new DirContextAdapter(quotaDataSetsDn);
        // Each container holds only its objectClass; other DAOs bind their entries beneath it.
        quotaDataSetsContext.setAttributeValue("objectClass", "organization");
        ldapTemplate.bind(quotaDataSetsDn, quotaDataSetsContext, null);

        Name usersGroupsDn = buildUsersGroupsDn(missionDto.getMissionName());
        DirContextAdapter usersGroupsContext = new DirContextAdapter(usersGroupsDn);
        usersGroupsContext.setAttributeValue("objectClass", "organization");
        ldapTemplate.bind(usersGroupsDn, usersGroupsContext, null);

        Name dataAccessSetsDn = buildDataAccessSetsDn(missionDto.getMissionName());
        DirContextAdapter dataAccessSetsContext = new DirContextAdapter(dataAccessSetsDn);
        dataAccessSetsContext.setAttributeValue("objectClass", "organization");
        ldapTemplate.bind(dataAccessSetsDn, dataAccessSetsContext, null);

        Name operationDataSetsDn = buildOperationDataSetsDn(missionDto.getMissionName());
        DirContextAdapter operationDataSetsContext = new DirContextAdapter(operationDataSetsDn);
        operationDataSetsContext.setAttributeValue("objectClass", "organization");
        ldapTemplate.bind(operationDataSetsDn, operationDataSetsContext, null);

        Name usersRolesDn = buildUsersRolesDn(missionDto.getMissionName());
        DirContextAdapter usersRolesContext = new DirContextAdapter(usersRolesDn);
        usersRolesContext.setAttributeValue("objectClass", "organization");
        ldapTemplate.bind(usersRolesDn, usersRolesContext, null);
    }

    @Override
    public void updateMission(MissionDto missionDto) {
        Name missionDn = buildMissionDn(missionDto.getMissionName());

        // The looked-up adapter tracks changes against the stored entry, so only altered
        // attributes are sent.
        DirContextAdapter missionContext = (DirContextAdapter) ldapTemplate.lookup(missionDn);
        mapToContext(missionDto, missionContext);

        ldapTemplate.modifyAttributes(missionDn, missionContext.getModificationItems());

        // The directory update follows the LDAP change and receives the same DTO.
        ftpHelper.updateMissionDirectory(missionDto);
    }

    @Override
    public void deleteMission(String missionId) {
        // getMission must run before the unbind, because afterwards it would return null; for an
        // unknown mission id the helper already receives null. Unbind with true removes the
        // containers and everything under them.
        ftpHelper.removeMissionDirectory(getMission(missionId));
        ldapTemplate.unbind(buildMissionDn(missionId), true);
    }

}
