/*
 * Log-record deletes, each taking named parameters as a map and returning the affected row count.
 */
package esa.egos.edds.db.mappers;

import java.util.Map;

public interface EddsLogsCustomQuery {

    int deleteEddsServerLogs(Map<String, Object> params);
    int deleteEddsWebServerLogs(Map<String, Object> params);
    int deleteDeliveryManagerLogs(Map<String, Object> params);
}
