/*
 * MyBatis mapper for FsSubscription rows with a String id key; single-row work goes through the
 * key, bulk work through FsSubscriptionExample criteria.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.FsSubscription;
import esa.egos.edds.db.model.FsSubscriptionExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface FsSubscriptionMapper {
    int countByExample(FsSubscriptionExample example);

    int deleteByExample(FsSubscriptionExample example);

    int deleteByPrimaryKey(String id);

    int insert(FsSubscription record);

    int insertSelective(FsSubscription record);

    /**
     * The RowBounds argument limits and offsets the returned list inside MyBatis; it is not a
     * bound SQL value.
     */
    List<FsSubscription> selectByExampleWithRowbounds(FsSubscriptionExample example, RowBounds rowBounds);

    List<FsSubscription> selectByExample(FsSubscriptionExample example);

    /**
     * MyBatis returns null here when no row has the given id.
     */
    FsSubscription selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") FsSubscription record, @Param("example") FsSubscriptionExample example);

    int updateByExample(@Param("record") FsSubscription record, @Param("example") FsSubscriptionExample example);

    int updateByPrimaryKeySelective(FsSubscription record);

    int updateByPrimaryKey(FsSubscription record);
}
