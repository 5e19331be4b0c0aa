/*
 * Runs when a scheduled response-file deletion fires and asks the delivery side, over JMS, to
 * delete the files. It reads the request id, user and role from the job's data map. It then loads
 * the acknowledgement's response file list and the request's current state through DaoAccess.
 * Finally it sends a map of file name to size, with those values as message properties.
 */
package esa.egos.edds.jobs;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.db.DaoAccess;
import esa.egos.edds.db.RequestIdNotFoundException;
import esa.egos.edds.db.model.Request;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.ResponseFileEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class ResponseFileDeletionJob extends QuartzJobBean {
    private static final Logger logger = Logger.getLogger(ResponseFileDeletionJob.class);

    private JmsMessageSender jmsMessageSender;
    private DaoAccess daoAccess;

    public void setJmsMessageSender(JmsMessageSender jmsMessageSender) {
        this.jmsMessageSender = jmsMessageSender;
    }

    public void setDaoAccess(DaoAccess daoAccess) {
        this.daoAccess = daoAccess;
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        String requestId = (String) jobExecutionContext.getJobDetail().getJobDataMap().get("RequestId");
        String userName = (String) jobExecutionContext.getJobDetail().getJobDataMap().get("UserName");
        String roleName = (String) jobExecutionContext.getJobDetail().getJobDataMap().get("RoleName");
        try {
            logger.debug("Quartz trigger response deletion activated for request: " + requestId);
            List<ResponseFileEntry> responseFiles = daoAccess.getAck(requestId).getResponseFiles();
            // The map is keyed by file name, so a name listed twice keeps the size of its last
            // entry.
            Map<String, Long> filenamesMap = new HashMap<>();
            for (final ResponseFileEntry fe : responseFiles) {
                filenamesMap.put(fe.getFileName(), fe.getSize().longValue());
            }

            // Only this request's current state is used, for the State property below.
            Request request = daoAccess.getRequestWithoutBlob(requestId);

            Map<String, Object> messageProperties = new HashMap<>();
            messageProperties.put("RequestId", requestId);
            messageProperties.put("UserName", userName);
            messageProperties.put("RoleName", roleName);
            messageProperties.put("State", request.getCurrentState());

            jmsMessageSender.send(false, true, "esa.egos.edds.delivery.responsedeletion.scheduled.tobeprocessed", filenamesMap,
                    messageProperties);

        } catch (RequestIdNotFoundException e) {
            // A missing request id is logged as a warning and the job ends without rethrowing.
            logger.warn("Unable to find the request ID to execute the scheduled deletion of response files. Request ID: "
                    + requestId);
        } catch (EddsException e) {
            // Other EddsException failures are logged with their message only, without the stack
            // trace, and the job ends without rethrowing.
            logger.error("Error retrieving response file names from DB: " + e.getMessage());
        }

    }
}
