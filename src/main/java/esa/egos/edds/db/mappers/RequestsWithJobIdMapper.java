/*
 * MyBatis mapper with no primary-key methods at all: rows are counted, selected, updated and
 * deleted only through RequestsWithJobIdExample criteria.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.RequestsWithJobId;
import esa.egos.edds.db.model.RequestsWithJobIdExample;
import esa.egos.edds.db.model.RequestsWithJobIdWithBLOBs;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface RequestsWithJobIdMapper {
    int countByExample(RequestsWithJobIdExample example);

    int deleteByExample(RequestsWithJobIdExample example);

    /**
     * Both insert methods take the WithBLOBs record type.
     */
    int insert(RequestsWithJobIdWithBLOBs record);

    int insertSelective(RequestsWithJobIdWithBLOBs record);

    /**
     * Paged read returning WithBLOBs records; MyBatis applies the RowBounds offset and limit to
     * the result list.
     */
    List<RequestsWithJobIdWithBLOBs> selectByExampleWithBLOBsWithRowbounds(RequestsWithJobIdExample example, RowBounds rowBounds);

    List<RequestsWithJobIdWithBLOBs> selectByExampleWithBLOBs(RequestsWithJobIdExample example);

    List<RequestsWithJobId> selectByExampleWithRowbounds(RequestsWithJobIdExample example, RowBounds rowBounds);

    /**
     * Plain select; choose selectByExampleWithBLOBs when the WithBLOBs fields are wanted.
     */
    List<RequestsWithJobId> selectByExample(RequestsWithJobIdExample example);

    int updateByExampleSelective(@Param("record") RequestsWithJobIdWithBLOBs record, @Param("example") RequestsWithJobIdExample example);

    int updateByExampleWithBLOBs(@Param("record") RequestsWithJobIdWithBLOBs record, @Param("example") RequestsWithJobIdExample example);

    /**
     * Takes the plain RequestsWithJobId type, whereas the selective and WithBLOBs updates take
     * RequestsWithJobIdWithBLOBs.
     */
    int updateByExample(@Param("record") RequestsWithJobId record, @Param("example") RequestsWithJobIdExample example);
}
