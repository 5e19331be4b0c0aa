/*
 * Turns each FTP administration operation into one fire-and-forget message on a queue whose name
 * spells out the operation, sent through JmsMessageSender with queue addressing and persistent
 * delivery. Operations about users, roles and missions send an empty string body and carry the
 * names as header properties. The three mission directory operations send the MissionDto itself as
 * the body, with no headers. Nothing waits for a reply, so these methods return before any
 * receiver has acted.
 */
package esa.egos.edds.messaging;

import esa.egos.edds.ldap.dto.MissionDto;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FtpMessagingHelperImpl implements FtpMessagingHelper {

    private final JmsMessageSender messageSender;
    private static final Logger logger = Logger.getLogger(FtpMessagingHelperImpl.class);

    @Autowired
    public FtpMessagingHelperImpl(JmsMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @Override
    public void createPrivateUserLocation(String username) {
        // Header keys are sent exactly as written, so their mixed styles (UserName, RoleName,
        // MISSION_NAME) must be kept for anything reading these properties.
        Map<String, String> headers = new HashMap<>();
        headers.put("UserName", username);
        // false selects a queue rather than a topic and true selects persistent delivery; the
        // empty body carries nothing, and only the headers hold data.
        messageSender.send(false,true,"esa.egos.edds.ftp.createprivateuserlocation","",headers);
    }

    @Override
    public void removePrivateUserLocation(String username) {
        Map<String, String> headers = new HashMap<>();
        headers.put("UserName", username);
        messageSender.send(false,true,"esa.egos.edds.ftp.removeprivateuserlocation","",headers);
    }

    @Override
    public void addUserMissionLink(String username, String mission) {
        Map<String, String> headers = new HashMap<>();
        headers.put("UserName",username);
        headers.put("MISSION_NAME", mission);
        messageSender.send(false,true,"esa.egos.edds.ftp.addusermissionlink","",headers);
    }

    @Override
    public void removeUserMissionLink(String username, String mission) {
        Map<String, String> headers = new HashMap<>();
        headers.put("UserName", username);
        headers.put("MISSION_NAME", mission);
        messageSender.send(false,true,"esa.egos.edds.ftp.removeusermissionlink","",headers);
    }

    @Override
    public void addUserRoleLink(String username, String role, String mission) {
        Map<String, String> headers = new HashMap<>();
        // Role links are addressed by user, role and mission together.
        headers.put("UserName", username);
        headers.put("RoleName", role);
        headers.put("MISSION_NAME", mission);
        messageSender.send(false,true,"esa.egos.edds.ftp.adduserrolelink","",headers);

    }

    @Override
    public void removeUserRoleLink(String username, String role, String mission) {
        Map<String, String> headers = new HashMap<>();
        headers.put("UserName", username);
        headers.put("RoleName", role);
        headers.put("MISSION_NAME", mission);
        messageSender.send(false,true,"esa.egos.edds.ftp.removeuserrolelink","",headers);

    }

    @Override
    public void createMissionDirectory(MissionDto missionDto) {
        // The DTO goes through the template's message converter, with no header properties.
        messageSender.send(false,true,"esa.egos.edds.ftp.createmissiondirectory",missionDto);
    }

    @Override
    public void updateMissionDirectory(MissionDto missionDto) {
        messageSender.send(false,true,"esa.egos.edds.ftp.updatemissiondirectory",missionDto);
    }

    @Override
    public void removeMissionDirectory(MissionDto missionDto) {
		// Removal also sends the whole DTO, not just a mission name.
		messageSender.send(false,true,"esa.egos.edds.ftp.removemissiondirectory",missionDto);
    }

    @Override
    public void createMissionRoleLocation(String role, String mission) {
        Map<String, String> headers = new HashMap<>();
        // Role locations carry no user, only the role and mission names.
        headers.put("RoleName", role);
        headers.put("MISSION_NAME", mission);
        messageSender.send(false,true,"esa.egos.edds.ftp.createmissionrolelocation","",headers);
    }

    @Override
    public void removeMissionRoleLocation(String role, String mission) {
        Map<String, String> headers = new HashMap<>();
        headers.put("RoleName", role);
        headers.put("MISSION_NAME", mission);
        messageSender.send(false,true,"esa.egos.edds.ftp.removemissionrolelocation","",headers);
    }
}
