/*
 * Starts the shared server context and checks that Camel and the Quartz scheduler are running and
 * that RequestHelper reports 0 ongoing requests for a mission, user and role that have none.
 */
package esa.egos.edds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.camel.CamelContext;
import org.junit.Test;
import org.quartz.Scheduler;

import esa.egos.edds.messaging.RequestHelper;

public class ServerStartTest {

    @Test
    public void contextStartsAndARequestReplyRouteAnswers() throws Exception {
        assertTrue(ServerTestSupport.bean(CamelContext.class).getStatus().isStarted());
        assertTrue(ServerTestSupport.bean(Scheduler.class).isStarted());
        RequestHelper requestHelper = ServerTestSupport.bean(RequestHelper.class);
        assertEquals(Integer.valueOf(0), requestHelper.getNumberOfOngoingRequests("NOMISSION", "nobody", "NOROLE"));
    }
}
