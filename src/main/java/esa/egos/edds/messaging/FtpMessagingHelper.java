/*
 * Declares the operations that create, update and remove FTP locations and links for users,
 * missions and roles. Most of them take plain name strings, while the mission directory operations
 * take a whole MissionDto.
 */
package esa.egos.edds.messaging;

import esa.egos.edds.ldap.dto.MissionDto;

public interface FtpMessagingHelper {

	void createPrivateUserLocation(String username);

	void removePrivateUserLocation(String username);

	void addUserMissionLink(String username, String mission);

	void removeUserMissionLink(String username, String mission);

	void addUserRoleLink(String username, String role, String mission);

	void removeUserRoleLink(String username, String role, String mission);

	void createMissionDirectory(MissionDto missionData);

	void updateMissionDirectory(MissionDto missionData);

	void removeMissionDirectory(MissionDto missionData);

	void createMissionRoleLocation(String role, String mission);

	void removeMissionRoleLocation(String role, String mission);
}
