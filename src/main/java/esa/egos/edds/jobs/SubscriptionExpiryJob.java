/*
 * Fires when a subscription's expiry time is reached and posts a notice to a JMS destination whose
 * name is stored in the job's data map under SubscriptionExpiryQueue. The message body is an empty
 * string. The request id, subtype, mission and domain travel as message properties.
 */
package esa.egos.edds.jobs;

import esa.egos.edds.messaging.JmsMessageSender;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SubscriptionExpiryJob extends QuartzJobBean {
    private static final Logger logger = Logger.getLogger(SubscriptionExpiryJob.class);

    private JmsMessageSender jmsMessageSender;

    public void setJmsMessageSender(JmsMessageSender jmsMessageSender) {
        this.jmsMessageSender = jmsMessageSender;
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        String requestId = (String) jobDataMap.get("RequestId");
        String requestSubType = (String) jobDataMap.get("RequestSubType");
        String missionId = (String) jobDataMap.get("MISSION_NAME");
        String domainId = (String) jobDataMap.get("DomainId");
        String expiredSubscriptionsQueue = (String) jobDataMap.get("SubscriptionExpiryQueue");
        logger.debug("Quartz trigger activated for request: " + requestId);
        Map<String, Object> messageProperties = new HashMap<>();
        messageProperties.put("RequestId", requestId);
        messageProperties.put("RequestSubType", requestSubType);
        messageProperties.put("MISSION_NAME", missionId);
        messageProperties.put("DomainId", domainId);

        // The body carries nothing, so receivers must read the properties set above to identify
        // the expired subscription.
        jmsMessageSender.send(false, true, expiredSubscriptionsQueue, "", messageProperties);

    }
}
