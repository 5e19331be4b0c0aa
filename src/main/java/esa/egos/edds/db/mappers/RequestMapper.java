/*
 * MyBatis mapper for request rows keyed by Integer trackingNum; it works with two record types,
 * Request and RequestWithBLOBs, and each method's signature fixes which one it reads or writes.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.Request;
import esa.egos.edds.db.model.RequestExample;
import esa.egos.edds.db.model.RequestWithBLOBs;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface RequestMapper {
    int countByExample(RequestExample example);

    int deleteByExample(RequestExample example);

    int deleteByPrimaryKey(Integer trackingNum);

    /**
     * Both insert methods take RequestWithBLOBs, never the plain Request.
     */
    int insert(RequestWithBLOBs record);

    int insertSelective(RequestWithBLOBs record);

    List<RequestWithBLOBs> selectByExampleWithBLOBsWithRowbounds(RequestExample example, RowBounds rowBounds);

    List<RequestWithBLOBs> selectByExampleWithBLOBs(RequestExample example);

    List<Request> selectByExampleWithRowbounds(RequestExample example, RowBounds rowBounds);

    /**
     * Returns plain Request objects; use selectByExampleWithBLOBs when the RequestWithBLOBs fields
     * are needed.
     */
    List<Request> selectByExample(RequestExample example);

    RequestWithBLOBs selectByPrimaryKey(Integer trackingNum);

    int updateByExampleSelective(@Param("record") RequestWithBLOBs record, @Param("example") RequestExample example);

    int updateByExampleWithBLOBs(@Param("record") RequestWithBLOBs record, @Param("example") RequestExample example);

    int updateByExample(@Param("record") Request record, @Param("example") RequestExample example);

    int updateByPrimaryKeySelective(RequestWithBLOBs record);

    int updateByPrimaryKeyWithBLOBs(RequestWithBLOBs record);

    /**
     * Takes a plain Request, while the selective and WithBLOBs key updates take RequestWithBLOBs.
     */
    int updateByPrimaryKey(Request record);
}
