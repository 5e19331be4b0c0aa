/*
 * Assembles a user's quota usage for one mission. Each of the user's roles contributes one entry
 * per used-quota record, and each entry carries the limits of its named quota set.
 * getUserQuotaDetailsList then adds the count of ongoing requests to each entry. It also zeroes
 * the period counters whose cron-defined period has already rolled over. notifyQuotaUpdate
 * publishes that adjusted list on a JMS topic, and the three limit checks are passed straight to
 * UserQuotaUsageHelper.
 */
package esa.egos.edds.quota;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.ldap.dao.EddsUserRoleDao;
import esa.egos.edds.ldap.dao.QuotaSetDao;
import esa.egos.edds.ldap.dao.UsedQuotaDao;
import esa.egos.edds.ldap.dto.EddsUserRoleDto;
import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.ldap.update.UserQuotaUsageHelper;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.messaging.RequestHelper;
import esa.egos.edds.model.UserQuotaDetails;
import esa.egos.edds.model.UserQuotaDetailsList;
import esa.egos.edds.time.TimeUtility;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserQuotaLookupHelper {
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private JmsMessageSender messageSender;
    @Autowired
    private EddsUserRoleDao eddsUserRoleDao;
    @Autowired
    private UsedQuotaDao usedQuotaDao;
    @Autowired
    private QuotaSetDao quotaSetDao;
    @Autowired
    private UserQuotaUsageHelper ldapUserQuotaUsageHelper;

    private static final EddsLogger logger = new EddsLogger(UserQuotaLookupHelper.class);


    /**
     * Yields one UserQuotaDetails per used-quota record of each role. A user with roles but no
     * used-quota records gets an empty list, while a user with no roles at all gets an
     * LdapException.
     */
    public UserQuotaDetailsList lookUpUserQuota(String userName, String missionName) throws EddsException {
        UserQuotaDetailsList userQuotaDetailsList = new UserQuotaDetailsList();

        List<EddsUserRoleDto> eddsUserRoles = eddsUserRoleDao.getEddsUserRoleDetails(userName, missionName);
        if(eddsUserRoles.isEmpty()) {
            throw new LdapException("User " + userName + " does not have any permissions for mission: " + missionName);
        }

        for (EddsUserRoleDto userRole : eddsUserRoles) {
            List<UsedQuotaDto> usedQuotas = usedQuotaDao.getAllUsedQuotaForRole(userName, missionName, userRole.getRoleId());
            for (UsedQuotaDto usedQuota : usedQuotas) {
                try {
                    UserQuotaDetails userQuotaDetails = usedQuota.getAsUserQuotaDetails(userRole.getRoleId());
                    // Limits come from the quota set named in the usage record, looked up within
                    // the same mission.
                    userQuotaDetails.setQuotaLimits(quotaSetDao.getQuotaSet(missionName, usedQuota.getQuotaSetName()).getAsQuotaSetData());
                    userQuotaDetailsList.getQuotaUsageListElement().add(userQuotaDetails);
                } catch (EddsException e) {
                    logger.error("Wrong time format in LDAP for role " + userRole.getRoleId() + ". Exception while converting time", e);
                    throw new EddsException("Wrong time format in LDAP for role " + userRole.getRoleId() + ". Exception while converting time", e);
                }
            }
        }
        return userQuotaDetailsList;
    }


    /**
     * Works on the freshly looked-up list in place. Each entry's counters and timestamps are
     * adjusted in the returned objects only, and nothing here writes them back.
     */
    public UserQuotaDetailsList getUserQuotaDetailsList(String userName, String missionName) throws LdapException, EddsException {
        UserQuotaDetailsList quotaDetails = lookUpUserQuota(userName, missionName);
        for (UserQuotaDetails userQuota : quotaDetails.getQuotaUsageListElement()) {
            // The ongoing count is narrowed with intValue before becoming a BigInteger.
            userQuota.setOngoingRequests(BigInteger.valueOf(requestHelper.getNumberOfOngoingRequests(missionName, userName, userQuota.getRole()).intValue()));

            XMLGregorianCalendar dataLastUpdated = userQuota.getDataLastUpdated();
            XMLGregorianCalendar requestsLastUpdated = userQuota.getRequestsLastUpdated();

            String dataQuotaPeriod = userQuota.getQuotaLimits().getDataQuotaPeriod();
            if (dataQuotaPeriod != null) {
                try {
                    CronExpression cronExpression = new CronExpression(dataQuotaPeriod);
                    // Suppose a period fires daily at midnight and data was last updated yesterday
                    // at 10:00. The next fire is then today at 00:00, which is before now, so the
                    // period is over: dataInPeriod shows zero and the timestamp becomes now. If
                    // the next fire time is still in the future, the stored values stay as they
                    // are.
                    if (cronExpression.getNextValidTimeAfter(dataLastUpdated.toGregorianCalendar().getTime()).compareTo(new Date()) < 0) {
                        XMLGregorianCalendar now = TimeUtility.calToXml(new GregorianCalendar());
                        userQuota.setDataLastUpdated(now);
                        userQuota.setDataInPeriod(BigInteger.ZERO);
                    }
                } catch (ParseException e) {
                    logger.warn(Utility.extractErrorMessage(e), e);
                }
            }

            String requestQuotaPeriod = userQuota.getQuotaLimits().getRequestQuotaPeriod();
            if (requestQuotaPeriod != null) {
                try {
                    CronExpression cronExpression = new CronExpression(requestQuotaPeriod);
                    if (cronExpression.getNextValidTimeAfter(requestsLastUpdated.toGregorianCalendar().getTime()).compareTo(new Date()) < 0) {
                        // This applies the same roll-over rule to request counts. The timestamp
                        // here is built through DatatypeFactory, which adds the checked exception
                        // handled below.
                        XMLGregorianCalendar now = DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
                        userQuota.setRequestsLastUpdated(now);
                        userQuota.setRequestsInPeriod(BigInteger.ZERO);
                    }
                } catch (ParseException e) {
                    logger.warn(Utility.extractErrorMessage(e), e);
                } catch (DatatypeConfigurationException e) {
                    logger.warn(Utility.extractErrorMessage(e), e);
                }
            }
        }
        return quotaDetails;
    }

    /**
     * Takes the mission first and the user second, the reverse of the other lookup methods. The
     * message carries the adjusted list plus mission and user properties so that subscribers can
     * filter on them.
     */
    public void notifyQuotaUpdate(String missionName, String userName) {
    	try {
    		UserQuotaDetailsList quota = getUserQuotaDetailsList(userName, missionName);
            // Notify - by JMS topic
    		Map<String, String> properties = new HashMap<>();
    		properties.put("MISSION_NAME", missionName);
    		properties.put("UserName", userName);
    		messageSender.send(true, true, "esa.egos.edds.quota.usage", quota, properties);
    	} catch (EddsException e) {
			// No quota details available; log and continue
			logger.info("Quota details not found for user: " + userName + " and mission: " + missionName);
		}
    }

    /**
     * The three limit checks forward their arguments unchanged and return the helper's answer.
     */
    public boolean isMissionDiskSpaceLimitReached(String missionName, Long diskSpaceChanged) {
    	return ldapUserQuotaUsageHelper.isMissionDiskSpaceLimitReached(missionName, diskSpaceChanged);
    }
    /**
     * Unlike the cron parsing above, a ParseException from this check propagates to the caller.
     */
    public boolean isDataPerPeriodLimitReached(String missionName, String userName, String roleName, Long diskSpaceChanged) throws ParseException {
        return ldapUserQuotaUsageHelper.isDataPerPeriodLimitReached(missionName, userName, roleName, diskSpaceChanged);
    }

    public boolean isQuotaDiskSpaceLimitReached(String missionName, String userName, String roleName, Long diskSpaceChanged) {
        return ldapUserQuotaUsageHelper.isQuotaDiskSpaceLimitReached(missionName, userName, roleName, diskSpaceChanged);
    }

}
