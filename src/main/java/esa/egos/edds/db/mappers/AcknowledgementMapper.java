package esa.egos.edds.db.mappers;

import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.ResponseFileEntry;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * trackingNum is an Integer for the response-file methods but a String for getAcknowledgement.
 */
public interface AcknowledgementMapper {

  List<ResponseFileEntry> selectResponseFiles(Integer trackingNum);

  /**
   * Mapped SQL parameters are named requestId and files, not the Java argument names.
   */
  void insertOrUpdateResponseFiles(@Param("requestId") Integer trackingNum,
      @Param("files") List<ResponseFileEntry> response);

  /**
   * Removes only the listed file names for the given request.
   */
  void removeResponseFiles(@Param("requestId") Integer trackingNum,
      @Param("files") List<String> downloadedTransferResponses);

  AcknowledgementPart getAcknowledgement(String trackingNum);

  void insertOrUpdate(AcknowledgementPart acknowledgementPart);

}
