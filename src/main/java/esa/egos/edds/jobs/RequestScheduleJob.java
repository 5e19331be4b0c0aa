/*
 * Runs when a scheduled request's Quartz trigger fires and hands the stored request to the queue
 * that processes it. Identifiers are read from the job's data map and copied into JMS headers
 * under the same keys. The request id is then parsed, and the full batch or stream request is
 * loaded through RequestRetriever before it is sent with the stored priority. Both collaborators
 * are injected through the setters and are used without null checks, so they must be set before
 * the job runs.
 */
package esa.egos.edds.jobs;

import esa.egos.edds.RequestId;
import esa.egos.edds.RequestType;
import esa.egos.edds.common.Utility;
import esa.egos.edds.db.RequestRetriever;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.time.TimeFormatException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class RequestScheduleJob extends QuartzJobBean {
    private static final Logger logger = Logger.getLogger(RequestScheduleJob.class);

    private JmsMessageSender jmsMessageSender;
    private RequestRetriever requestRetriever;

    public void setJmsMessageSender(JmsMessageSender jmsMessageSender) {
        this.jmsMessageSender = jmsMessageSender;
    }

    public void setRequestRetriever(RequestRetriever requestRetriever) {
        this.requestRetriever = requestRetriever;
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        String requestIdStr = (String) jobExecutionContext.getJobDetail().getJobDataMap().get("RequestId");
        String missionId = (String) jobExecutionContext.getJobDetail().getJobDataMap().get("MISSION_NAME");
        String domainId = (String) jobExecutionContext.getJobDetail().getJobDataMap().get("DomainId");
        String requestType = (String) jobExecutionContext.getJobDetail().getJobDataMap().get("RequestType");
        String requestSubType = (String) jobExecutionContext.getJobDetail().getJobDataMap()
                .get("RequestSubType");
        Integer priority = (Integer) jobExecutionContext.getJobDetail().getJobDataMap().get("PriorityId");
        logger.debug("Quartz trigger activated for request: " + requestIdStr);
        // PriorityId is not copied into the headers; it is passed to send as the message priority.
        Map<String, Object> headers = new HashMap<>();
        headers.put("MISSION_NAME", missionId);
        headers.put("DomainId", domainId);
        headers.put("RequestId", requestIdStr);
        headers.put("RequestType", requestType);
        headers.put("RequestSubType", requestSubType);
        try {
            RequestId requestId = RequestId.parse(requestIdStr);
            // RequestType.valueOf needs the stored string to match an enum constant name exactly.
            // The matched constant picks both the loader and the destination queue.
            if (RequestType.valueOf(requestType) == RequestType.BatchRequest) {
                RequestMessagePart newBatchRequest = requestRetriever.getRequestMessagePart(requestId);
                jmsMessageSender.send(false, true, "esa.egos.edds.request.batch.tobeprocessed", newBatchRequest,
                        headers, priority.intValue());
            } else if (RequestType.valueOf(requestType) == RequestType.StreamRequest) {
                StreamRequestMessagePart newStreamRequest = requestRetriever
                        .getStreamRequestMessagePart(requestId);
                jmsMessageSender.send(false, true, "esa.egos.edds.request.stream.tobeprocessed",
                        newStreamRequest, headers, priority.intValue());
            } else {
                logger.error("Unknown request type: " + requestType + " for request ID: " + requestIdStr);
            }
        } catch (TimeFormatException e) {
            // A TimeFormatException raised inside the try is logged and not rethrown, so
            // executeInternal returns normally to Quartz.
            logger.error(Utility.extractErrorMessage(e), e);
        }
    }
}
