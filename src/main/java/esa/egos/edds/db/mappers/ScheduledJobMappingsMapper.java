/*
 * MyBatis mapper whose rows are read and written as ScheduledJobMappingsKey objects; there is no
 * select by key, only selects by ScheduledJobMappingsExample criteria.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.ScheduledJobMappingsExample;
import esa.egos.edds.db.model.ScheduledJobMappingsKey;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface ScheduledJobMappingsMapper {
    int countByExample(ScheduledJobMappingsExample example);

    int deleteByExample(ScheduledJobMappingsExample example);

    /**
     * Deletes by the whole ScheduledJobMappingsKey object rather than a single scalar id.
     */
    int deleteByPrimaryKey(ScheduledJobMappingsKey key);

    int insert(ScheduledJobMappingsKey record);

    int insertSelective(ScheduledJobMappingsKey record);

    List<ScheduledJobMappingsKey> selectByExampleWithRowbounds(ScheduledJobMappingsExample example, RowBounds rowBounds);

    List<ScheduledJobMappingsKey> selectByExample(ScheduledJobMappingsExample example);

    int updateByExampleSelective(@Param("record") ScheduledJobMappingsKey record, @Param("example") ScheduledJobMappingsExample example);

    int updateByExample(@Param("record") ScheduledJobMappingsKey record, @Param("example") ScheduledJobMappingsExample example);
}
