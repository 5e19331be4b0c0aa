/*
 * MyBatis mapper for FarcSubscription rows keyed by a String id, with count, insert, select,
 * update and delete either by key or by FarcSubscriptionExample criteria.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.FarcSubscription;
import esa.egos.edds.db.model.FarcSubscriptionExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface FarcSubscriptionMapper {
    int countByExample(FarcSubscriptionExample example);

    int deleteByExample(FarcSubscriptionExample example);

    /**
     * The key is a String id here, unlike the Integer keys of the log mappers.
     */
    int deleteByPrimaryKey(String id);

    int insert(FarcSubscription record);

    int insertSelective(FarcSubscription record);

    List<FarcSubscription> selectByExampleWithRowbounds(FarcSubscriptionExample example, RowBounds rowBounds);

    List<FarcSubscription> selectByExample(FarcSubscriptionExample example);

    FarcSubscription selectByPrimaryKey(String id);

    /**
     * record carries the values to write and example picks the rows they go to.
     */
    int updateByExampleSelective(@Param("record") FarcSubscription record, @Param("example") FarcSubscriptionExample example);

    int updateByExample(@Param("record") FarcSubscription record, @Param("example") FarcSubscriptionExample example);

    int updateByPrimaryKeySelective(FarcSubscription record);

    int updateByPrimaryKey(FarcSubscription record);
}
