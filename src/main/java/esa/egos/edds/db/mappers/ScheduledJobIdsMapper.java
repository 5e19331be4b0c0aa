/*
 * MyBatis mapper for ScheduledJobIds rows with an Integer pk; a row can be deleted by that key but
 * is read and updated only through ScheduledJobIdsExample criteria.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.ScheduledJobIds;
import esa.egos.edds.db.model.ScheduledJobIdsExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface ScheduledJobIdsMapper {
    int countByExample(ScheduledJobIdsExample example);

    int deleteByExample(ScheduledJobIdsExample example);

    /**
     * The only method that addresses a single row by key.
     */
    int deleteByPrimaryKey(Integer pk);

    int insert(ScheduledJobIds record);

    int insertSelective(ScheduledJobIds record);

    List<ScheduledJobIds> selectByExampleWithRowbounds(ScheduledJobIdsExample example, RowBounds rowBounds);

    List<ScheduledJobIds> selectByExample(ScheduledJobIdsExample example);

    int updateByExampleSelective(@Param("record") ScheduledJobIds record, @Param("example") ScheduledJobIdsExample example);

    int updateByExample(@Param("record") ScheduledJobIds record, @Param("example") ScheduledJobIdsExample example);
}
