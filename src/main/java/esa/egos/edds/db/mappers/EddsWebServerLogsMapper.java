/*
 * MyBatis mapper for web server log rows, reached singly by Integer logId or in bulk through
 * EddsWebServerLogsExample criteria.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.EddsWebServerLogs;
import esa.egos.edds.db.model.EddsWebServerLogsExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface EddsWebServerLogsMapper {
    int countByExample(EddsWebServerLogsExample example);

    int deleteByExample(EddsWebServerLogsExample example);

    int deleteByPrimaryKey(Integer logId);

    int insert(EddsWebServerLogs record);

    int insertSelective(EddsWebServerLogs record);

    /**
     * Paged variant of selectByExample; MyBatis applies the RowBounds offset and limit to the
     * fetched rows, not inside the SQL.
     */
    List<EddsWebServerLogs> selectByExampleWithRowbounds(EddsWebServerLogsExample example, RowBounds rowBounds);

    List<EddsWebServerLogs> selectByExample(EddsWebServerLogsExample example);

    /**
     * Returns a single record for the given key; MyBatis yields null when no row matches.
     */
    EddsWebServerLogs selectByPrimaryKey(Integer logId);

    int updateByExampleSelective(@Param("record") EddsWebServerLogs record, @Param("example") EddsWebServerLogsExample example);

    int updateByExample(@Param("record") EddsWebServerLogs record, @Param("example") EddsWebServerLogsExample example);

    int updateByPrimaryKeySelective(EddsWebServerLogs record);

    int updateByPrimaryKey(EddsWebServerLogs record);
}
