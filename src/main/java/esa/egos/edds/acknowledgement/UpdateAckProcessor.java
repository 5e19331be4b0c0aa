package esa.egos.edds.acknowledgement;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.ResponseFileEntry;
import esa.egos.edds.model.ResponseFileStatus;
import esa.egos.edds.model.State;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.time.TimeFormatException;
import esa.egos.edds.time.TimeUtility;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class takes an update acknowledgment request and modifies the current as provided as needed.
 *
 * All modifications are made to the acknowledgement parameter and no other accesses are made, so an instance of this
 * class can be used simultaneously by several processing threads.
 *
 */
public class UpdateAckProcessor {

	private static final EddsLogger logger = new EddsLogger(UpdateAckProcessor.class);

	/**
	 * Updates an acknowledgment with the information provide in an update acknowledgment request
	 *
	 * This method does not retrieve the acknowledgment itself, so it should be safe for multiple threads to work on the same requests.
	 *
	 * @param ack
	 *            The acknowledgment to update.
	 * @param updateAckReq
	 *            An AckUpdate containing the values to modify.
	 *
	 * @return A map of the old filenames and the new filenames for the response files that had their status changed.
	 */
	public Map<String, String> updateAcknowledgement(AcknowledgementPart ack, UpdateAckRequest updateAckReq) {

		// Keys are bare file names. A null value means the name was deleted or newly added, and
		// any other value is the entry's new name.
		Map<String, String> fileStatusChanges = new HashMap<>();		
		
		if (updateAckReq.getFilteredSamples() != null) {
			ack.setFilteredSamples(updateAckReq.getFilteredSamples());
		}
		
		if (updateAckReq.getRetrievedSamples() != null) {
			ack.setRetrievedSamples(updateAckReq.getRetrievedSamples());
		}

		if (updateAckReq.getAddedProblemRecords() != null && !updateAckReq.getAddedProblemRecords().isEmpty()) {
			ack.getProblemRecords().addAll(updateAckReq.getAddedProblemRecords());
		}

		if (updateAckReq.getState() != null) {
			ack.setState(updateAckReq.getState());
		}

		// This runs after the state update above, so a request that sets SERVER_COMPLETED forces
		// 100 and ignores any percentage it carries.
		updatePercentage(ack, updateAckReq.getPercentage());

		if (updateAckReq.getReportCreationDate() != null) {
			String date = updateAckReq.getReportCreationDate();
			try {
				XMLGregorianCalendar xmlDate = TimeUtility.strToXml(date);
				ack.setReportCreationDate(xmlDate);
				
				AbsoluteTime absoluteTime = new AbsoluteTime(date);
				
				ack.setReportCreationDOYDate(absoluteTime.toString(DateFormat.ASCII_B));
				// This tests the state in the request, not the stored one. The start time is set
				// only when this same update moves the acknowledgement to ACTIVE.
				if (updateAckReq.getState() == State.ACTIVE) {
					// Set start time
					ack.setStartTime(xmlDate);
					ack.setStartDOYTime(absoluteTime.toString(DateFormat.ASCII_B));
				}
			} catch (TimeFormatException e) {
				logger.warn("Cannot update report creation date", e);
			} catch (EddsException e) {
				logger.warn("Cannot update report creation date", e);
			}
		}

		if (updateAckReq.getReason() != null) {
			ack.setReason(updateAckReq.getReason());
        }

		if(updateAckReq.getRetries()!=null){
			ack.setRetries(updateAckReq.getRetries());
		}
		
		if (updateAckReq.getError() != null) {
			ack.setError(updateAckReq.getError());
		}

		// Deletes are applied before updates. A file that is both deleted and updated ends up
		// re-added as a fresh ACTIVE entry, and its map value is overwritten.
		if (updateAckReq.getDeleteFiles() != null) {
			for (File deleted : updateAckReq.getDeleteFiles()) {
				// When no entry has this name, remove(null) finds nothing and the list is
				// unchanged, but the name is still reported as deleted.
				ack.getResponseFiles().remove(getEntry(ack, getAckFileName(deleted)));
				fileStatusChanges.put(getAckFileName(deleted), null);
			}
		}

		if (updateAckReq.getUpdatedFiles() != null) {
			/* apply any response file updates */
			for (File file : updateAckReq.getUpdatedFiles()) {
				String fileName = getAckFileName(file);
				ResponseFileEntry matchingEntry = getEntry(ack, fileName); 

				// Entries are matched by bare name only. Files with the same name in different
				// directories share one entry.
				if (matchingEntry == null) {
					/*
					 * not yet in this ACK, need to create a new entry this okay, as the delivery of the file (as well as status
					 * changes) will not occur until the ACK update is completed
					 */
					matchingEntry = new ResponseFileEntry();
					matchingEntry.setFileName(getAckFileName(file));
					matchingEntry.setStatus(ResponseFileStatus.ACTIVE);
					matchingEntry.setSize(BigInteger.ZERO);
					ack.getResponseFiles().add(matchingEntry);
					// New entries are always reported with a null new name, whether or not a
					// status was given. A later rename in this loop replaces that value.
					fileStatusChanges.put(matchingEntry.getFileName(), null);
				}

				boolean  fileStatusUpdated = false;
				/* update status */
				ResponseFileStatus newStatus = updateAckReq.getStatus(file);
				if (newStatus != null) {
					// An equal status does not count as a change. If the name is also unchanged,
					// the file is left out of the result map.
					fileStatusUpdated = !newStatus.equals(matchingEntry.getStatus());
					matchingEntry.setStatus(newStatus);
				}

				/* update size */
				Long size = updateAckReq.getFileSize(file);
				if (size != null) {
					matchingEntry.setSize(BigInteger.valueOf(size));
				}

				/* add error message */
				String errorMessage = updateAckReq.getErrorMessage(file);
				if (errorMessage != null) {
					matchingEntry.setError(errorMessage);
				}

				/* add checksum */
				Long checksum = updateAckReq.getChecksum(file);
				if (checksum != null) {
					matchingEntry.setChecksum(checksum);
				}

				/* rename file */
				
				String originalNameStr = matchingEntry.getFileName();				
				String newNameStr = null;
				// updateFile maps a file to itself when no other field is given. In that case the
				// name is rewritten to the same value and still reported as a rename.
				File newName = updateAckReq.getRenamed(file);
				if (newName != null) {					
					newNameStr = getAckFileName(newName);					
					matchingEntry.setFileName(newNameStr);
				}
				
				// A file is recorded only when its status changed or a rename was given. Size,
				// error and checksum changes alone are not reported.
				if(!fileStatusUpdated && newNameStr == null) continue;				
				fileStatusChanges.put(originalNameStr, newNameStr);
			}
		}

		// This runs after all file updates, so the check sees this request's file statuses and
		// state.
		if (updateAckReq.isCheckFinishedDelivery()) {
			finishDelivery(ack);
		}

		if (updateAckReq.getLastSampleReference() != null) {
			ack.setLastSampleReference(updateAckReq.getLastSampleReference());
		}
		
		if(updateAckReq.getConsolidationTime() != null) {
			try {
				AcknowledgementPart.FilterTimeWindow filterTime = ack.getFilterTimeWindow();
				// The consolidation time is read as a long and passed with a true flag. A failure
				// is only logged, and the filter window is left unchanged.
				AbsoluteTime time = new AbsoluteTime(updateAckReq.getConsolidationTime().longValue(), true);
				filterTime.setEndTime(TimeUtility.absToXml(time));
				filterTime.setEndDOYTime(time.toString(DateFormat.ASCII_B));
				ack.setFilterTimeWindow(filterTime);
			} catch (EddsException e) {
				logger.debug("Cannot set consolidation time as filter end time", ack.getRequestId());
			}
		}
		
		// This is applied on every update, not only when set. A request that does not call the
		// setter resets the flag to true.
		ack.setRequestCompletionTimeRequired(updateAckReq.isRequestCompletionTimeRequired());

		return fileStatusChanges;
	}

	/**
	 * The stored state wins over the value passed in. Once the acknowledgement is
	 * SERVER_COMPLETED, later percentages are ignored.
	 */
	private void updatePercentage(AcknowledgementPart ack, Double percentage) {
		if (ack.getState() == State.SERVER_COMPLETED) {
			ack.setPercentage(100.0);
		} else if (percentage != null) {
			ack.setPercentage(percentage);
		}
	}

	/**
	 * This is a linear scan that returns the first entry with an equal name, or null when none
	 * matches.
	 */
	private static ResponseFileEntry getEntry(final AcknowledgementPart ack, final String fileName) {
		ResponseFileEntry matchingEntry = null;
		for (ResponseFileEntry e: ack.getResponseFiles()) {
			if (e.getFileName().equals(fileName)) {
				matchingEntry = e;
				break;
			}
		}
		return matchingEntry;
	}

	/**
	 * Only the last path segment is kept, so directories are dropped from every name stored in the
	 * acknowledgement.
	 */
	private static String getAckFileName(final File file) {
		return file.getName();
	}

	/**
	 * If the acknowledgement is in state SERVER_COMPLETED or ERROR_DELIVERY, check the status of all response files for us to decide if all response files have been delivered. If there are response files in state SERVER_COMPLETED or ACTIVE we do not set the acknowledgement to delivered. If all files are finished
	 * we set the acknowledgement to DELIVERED, DELIVERED_PARTIAL_RESULTS or COMPLETED_NO_RESULTS. We set the acknowledgement to state ERROR_DELIVERY if at least one of the files is marked ERROR.
	 *
	 * @param ack
	 *            the acknowledgement to be checked
	 * @return the updated acknowledgement
	 */
	private AcknowledgementPart finishDelivery(final AcknowledgementPart ack) {
		/*
		 * Only proceed if we have either an SERVER_COMPLETED acknowledgement or the retrieval terminated with an ERROR
		 * and the delivery has not (yet) completed States in between might indicate that a delivery to another site is
		 * ongoing
		 */
		if ((ack.getState() != State.SERVER_COMPLETED) && (ack.getState() != State.ERROR_DELIVERY)) {
			return ack;
		}

		boolean allFilesFinished = true;
		boolean needRemoteDelivery = (ack.getDelivery() != null && ack.getDelivery().getFileServerDelivery() != null);
		boolean localFound = false;
		boolean errorExists = false;

		// The first ERROR stops the scan. ERROR outranks every other outcome, so the flags not yet
		// collected are not needed.
		for (ResponseFileEntry entry : ack.getResponseFiles()) {
			if (entry.getStatus() == ResponseFileStatus.ERROR) {
				errorExists = true;
				break;
			} else if (entry.getStatus() == ResponseFileStatus.ACTIVE || entry.getStatus() == ResponseFileStatus.SERVER_COMPLETED) {
				allFilesFinished = false;
			} else if (needRemoteDelivery) {
				if (entry.getStatus() == ResponseFileStatus.DELIVERED_LOCAL) {
					localFound = true;
				}
			}
		}

		if (errorExists) {
			ack.setState(State.ERROR_DELIVERY);
			ack.setError("Error delivering response file(s)");
		} else if (needRemoteDelivery && localFound) {
			ack.setState(State.ERROR_LOCALLY_DELIVERED);
		} else if (allFilesFinished) {
			// When there are no response files, the loop never runs and the flags keep their
			// defaults, so the result is COMPLETED_NO_RESULTS.
			if (ack.getResponseFiles().isEmpty()) {
				ack.setState(State.COMPLETED_NO_RESULTS);
			} else if (!ack.getProblemRecords().isEmpty()) {
				ack.setState(State.DELIVERED_PARTIAL_RESULTS);
			} else {
				ack.setState(State.DELIVERED);
			}

			ack.setPercentage(100.0);
		} else {
			logger.info("Not all files delivered yet for request: " + ack.getRequestId() + ", not setting to DELIVERED");
		}

		return ack;
	}

}
