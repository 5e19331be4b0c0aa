/*
 * MyBatis mapper for acknowledgements and for the response file entries stored against an Integer
 * tracking number.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.ResponseFileEntry;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AcknowledgementMapper {

  List<ResponseFileEntry> selectResponseFiles(Integer trackingNum);

  void insertOrUpdateResponseFiles(@Param("trackingNum") Integer trackingNum,
      @Param("files") List<ResponseFileEntry> response);

  void removeResponseFiles(@Param("trackingNum") Integer trackingNum,
      @Param("files") List<String> downloadedTransferResponses);

  AcknowledgementPart getAcknowledgement(String requestId);

  void insertOrUpdate(AcknowledgementPart acknowledgementPart);

}
