/*
 * Same CRUD surface as the delivery manager log mapper, here for EddsServerLogs rows keyed by
 * Integer logId.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.EddsServerLogs;
import esa.egos.edds.db.model.EddsServerLogsExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface EddsServerLogsMapper {
    int countByExample(EddsServerLogsExample example);

    int deleteByExample(EddsServerLogsExample example);

    int deleteByPrimaryKey(Integer logId);

    /**
     * Insert, delete and update methods return the affected row count that MyBatis reports for the
     * statement.
     */
    int insert(EddsServerLogs record);

    int insertSelective(EddsServerLogs record);

    List<EddsServerLogs> selectByExampleWithRowbounds(EddsServerLogsExample example, RowBounds rowBounds);

    List<EddsServerLogs> selectByExample(EddsServerLogsExample example);

    EddsServerLogs selectByPrimaryKey(Integer logId);

    int updateByExampleSelective(@Param("record") EddsServerLogs record, @Param("example") EddsServerLogsExample example);

    int updateByExample(@Param("record") EddsServerLogs record, @Param("example") EddsServerLogsExample example);

    int updateByPrimaryKeySelective(EddsServerLogs record);

    int updateByPrimaryKey(EddsServerLogs record);
}
