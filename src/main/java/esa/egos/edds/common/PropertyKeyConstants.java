package esa.egos.edds.common;

/**
 * Keys of the settings read through PropertiesManager; key() is the name used in the settings
 * file.
 */
public enum PropertyKeyConstants {

    DELIVERY_MANAGER_FILE_SERVER_PUBLIC_DIR("esa.egos.edds.delivery_manager.public_dir"),
    DELIVERY_MANAGER_FILE_SERVER_MISSIONS_DIR("esa.egos.edds.delivery_manager.missions_dir"),
    DELIVERY_MANAGER_FILE_SERVER_ROLES_DIR("esa.egos.edds.delivery_manager.roles_dir"),
    DELIVERY_MANAGER_FILE_SERVER_USERS_DIR("esa.egos.edds.delivery_manager.users_dir"),
    EDDS_ACKNOWLEDGEMENT_MAIL_ENABLED("esa.egos.edds.acknowledgement.mail.enabled"),
    MAX_NUMBER_OF_REPEATING_SCHEDULED_REQUESTS("esa.egos.edds.scheduler.max_repeating_requests");

    /**
     * The name used in the settings file and in system properties. Renaming a constant keeps
     * existing files valid; changing this string does not.
     */
    private final String key;

    private PropertyKeyConstants(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
