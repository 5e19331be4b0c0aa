/*
 * Checks that the FTP messaging helper, taken from the running server's context, writes each
 * location change to its own queue. A role link goes out with an empty text body and its names as
 * string properties. A mission directory request goes out with the mission object as the body. A
 * separate JmsTemplate on the same connection factory reads both messages back and waits up to 10
 * s for each.
 */
package esa.egos.edds.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.UUID;

import javax.jms.ConnectionFactory;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.dto.MissionDto;

/** Location changes land on their esa.egos.edds.ftp.* queue: names in headers, a mission as the body. */
public class FtpMessagingHelperImplTest {

    @Test
    public void locationChangesGoToTheirFtpQueues() throws Exception {
        FtpMessagingHelper ftp = ServerTestSupport.bean(FtpMessagingHelper.class);
        JmsTemplate jms = new JmsTemplate(ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class));
        jms.setReceiveTimeout(10000);
        // The random suffix makes the name unique, so the selector below matches only this run's
        // message.
        String user = "ftpuser" + UUID.randomUUID().toString().replace("-", "");

        ftp.addUserRoleLink(user, "ROLE1", "MISSION1");
        TextMessage link = (TextMessage) jms.receiveSelected("esa.egos.edds.ftp.adduserrolelink",
                "UserName = '" + user + "'");
        assertNotNull(link);
        assertEquals("", link.getText());
        assertEquals("ROLE1", link.getStringProperty("RoleName"));
        assertEquals("MISSION1", link.getStringProperty("MISSION_NAME"));

        MissionDto mission = new MissionDto();
        mission.setMissionName(user);
        ftp.createMissionDirectory(mission);
        MissionDto sent = null;
        // Older messages may still sit on this queue, so they are drained until one carries this
        // run's mission name; after a 10 s timeout receive gives null and assertNotNull fails.
        while (sent == null || !user.equals(sent.getMissionName())) {
            ObjectMessage message = (ObjectMessage) jms.receive("esa.egos.edds.ftp.createmissiondirectory");
            assertNotNull(message);
            sent = (MissionDto) message.getObject();
        }
    }
}
