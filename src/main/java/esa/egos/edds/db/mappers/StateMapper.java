/*
 * MyBatis mapper for State rows with a String id key and the full set of key-based and
 * StateExample-based operations.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.State;
import esa.egos.edds.db.model.StateExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface StateMapper {
    int countByExample(StateExample example);

    int deleteByExample(StateExample example);

    int deleteByPrimaryKey(String id);

    int insert(State record);

    int insertSelective(State record);

    List<State> selectByExampleWithRowbounds(StateExample example, RowBounds rowBounds);

    List<State> selectByExample(StateExample example);

    /**
     * Yields null from MyBatis when no row has the id.
     */
    State selectByPrimaryKey(String id);

    /**
     * record holds the new values and example chooses which rows receive them.
     */
    int updateByExampleSelective(@Param("record") State record, @Param("example") StateExample example);

    int updateByExample(@Param("record") State record, @Param("example") StateExample example);

    int updateByPrimaryKeySelective(State record);

    int updateByPrimaryKey(State record);
}
