/*
 * MyBatis mapper over delivery manager log records keyed by Integer logId; bulk operations take a
 * DeliveryManagerLogsExample criteria object.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.DeliveryManagerLogs;
import esa.egos.edds.db.model.DeliveryManagerLogsExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface DeliveryManagerLogsMapper {
    int countByExample(DeliveryManagerLogsExample example);

    int deleteByExample(DeliveryManagerLogsExample example);

    int deleteByPrimaryKey(Integer logId);

    int insert(DeliveryManagerLogs record);

    int insertSelective(DeliveryManagerLogs record);

    /**
     * MyBatis reads the RowBounds argument as an offset and limit on the result, not as a SQL
     * parameter.
     */
    List<DeliveryManagerLogs> selectByExampleWithRowbounds(DeliveryManagerLogsExample example, RowBounds rowBounds);

    List<DeliveryManagerLogs> selectByExample(DeliveryManagerLogsExample example);

    DeliveryManagerLogs selectByPrimaryKey(Integer logId);

    int updateByExampleSelective(@Param("record") DeliveryManagerLogs record, @Param("example") DeliveryManagerLogsExample example);

    int updateByExample(@Param("record") DeliveryManagerLogs record, @Param("example") DeliveryManagerLogsExample example);

    int updateByPrimaryKeySelective(DeliveryManagerLogs record);

    int updateByPrimaryKey(DeliveryManagerLogs record);
}
