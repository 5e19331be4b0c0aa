package esa.egos.edds.acknowledgement;

import esa.egos.edds.model.ResponseFileStatus;
import esa.egos.edds.model.RetrievalReference;
import esa.egos.edds.model.State;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a request for acknowledgment updates.
 */
public class UpdateAckRequest implements Serializable {

    /**
     * Serializable, so the request can be passed or stored as a whole. Changing fields may break
     * already serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The percentage of the request that has been completed.
     */
    protected Double percentage;

    /**
     * The number of filtered samples.
     */
    protected BigInteger filteredSamples;

    /**
     * The number of retrieved samples up to now
     */
    protected BigInteger retrievedSamples;

    /** A set of files to delete from the ACK */
    private final Set<File> deleteFiles = new HashSet<>();
    /** A map of file name newStatus */
    private final Map<File, ResponseFileStatus> fileStatusUpdates = new HashMap<>();
    /** A map of file name error message */
    private final Map<File, String> fileErrors = new HashMap<>();
    /** A map of file name filesize * */
    private final Map<File, Long> fileSizes = new HashMap<>();
    /** A map of oldName newName */
    private final Map<File, File> fileRenames = new HashMap<>();
    /** A map of file name checksum * */
    private final Map<File, Long> fileChecksums = new HashMap<>();

    /**
     * The problem records to add.
     */
    private List<String> problemRecords;

    /**
     * An update of the state.
     */
    private State state;
    /**
     * An update of the report creation date.
     */
    private String date;
    /**
     * An update of the reason.
     */
    private State reason;

    /**
     * An update of the retrieval retry count
     */
    private BigInteger retries;

    /**
     * An update of the error field.
     */
    private String errMsg;
    /**
     * A flag requesting a check whether the delivery is finished.
     */
    private boolean finishedDelivery = false;

    /**
     * The reference to the last successfully retrieved sample
     */
    private RetrievalReference lastSampleReference = null;

    /**
     * consolidation time
     */
    private Long consolidationTime = null;

    /**
     * A request whether the request completion time is required
     */
    private boolean isRequestCompletionTimeRequired = true;

    /**
     * @return the percentage
     */
    public Double getPercentage() {
        return percentage;
    }

    /**
     * @param value
     *            the percentage to set
     */
    public void setPercentage(double value) {
        // The value is autoboxed, so once set it can never be cleared back to null.
        this.percentage = value;
    }

    /**
     * @return the filtered samples.
     */
    public BigInteger getFilteredSamples() {
        return filteredSamples;
    }

    /**
     * @param value
     *            the filtered samples to set
     */
    public void setFilteredSamples(BigInteger value) {
        filteredSamples = value;
    }


    /**
     * @return the retrieved samples.
     */
    public BigInteger getRetrievedSamples() {
        return retrievedSamples;
    }

    /**
     * @param value
     *            the retrieved samples to set
     */
    public void setRetrievedSamples(BigInteger value) {
        retrievedSamples = value;
    }

    /*
     * ============================================================== Operations working on list of files
     * ==============================================================
     */

    public void updateFileName(String oldFile, File newFile, ResponseFileStatus status, Long size, Long checksum) {
        updateFileName(oldFile, newFile, status, size, null, checksum);
    }

    /**
     * Updates the name, status, size, error and checksum of a given file
     *
     * @param oldFile
     * 			original oldFileName
     * @param newFile
     * 			new file name
     * @param status
     *			new file status
     * @param size
     *			new file size
     * @param error
     *			new error message
     * @param checksum
     * 			the checksum
     */
    public void updateFileName(String oldFile, File newFile, ResponseFileStatus status, Long size, String error, Long checksum) {
        // The old name is wrapped in a File here. Later lookups match only if the caller's path
        // equals this string's path.
        File file = new File(oldFile);
        fileRenames.put(file, newFile);
        updateFile(file, status, size, error, checksum);
    }

    /**
     * Updates the size and status of a given file
     *
     * @param file
     *			 file name
     * @param status
     *			new file status
     * @param size
     *			new file size
     */
    public void updateFileSize(File file, ResponseFileStatus status, long size) {
        this.updateFile(file, status, size, null, null);
    }

    /**
     * Adds the checksum of a file
     *
     * @param file
     * 			file name
     * @param checksum
     * 			the checksum
     */
    public void addChecksum(File file, Long checksum) {
        this.updateFile(file, null, null, null, checksum);
    }

    private void updateFile(File file, ResponseFileStatus status, Long size, String error, Long checksum) {
        // With no fields given, the file is registered as a self-rename so that getUpdatedFiles
        // lists it and the processor creates its entry; a rename already recorded for it (by
        // updateFileName) is kept. A null file with no fields goes to the else branch and stores
        // nothing.
        if (file != null && status == null && error == null && size == null && checksum == null) {
            /* Case when only response file is added without status */
            fileRenames.putIfAbsent(file, file);
        } else {
            if (status != null) {
                fileStatusUpdates.put(file, status);
            }
            if (error != null) {
                fileErrors.put(file, error);
            }
            if (size != null) {
                fileSizes.put(file, size);
            }
            if (checksum != null) {
                fileChecksums.put(file, checksum);
            }
        }
    }

    /**
     * Updates the status of a given file
     *
     * @param fileName
     * 		file name
     * @param status
     * 		new file status
     */
    public void updateStatus(File fileName, ResponseFileStatus status) {
        this.updateFile(fileName, status, null, null, null);
    }

    /**
     * Updates the error message of a given file and sets it's status to Error
     *
     * @param fileName
     * @param error
     */
    public void updateError(File fileName, String error) {
        // ERROR is always set with the message, so finishDelivery will put the acknowledgement
        // into ERROR_DELIVERY.
        this.updateFile(fileName, ResponseFileStatus.ERROR, null, error, null);
    }

    /**
     * Deletes a filename from the AckUpdate
     *
     * @param file
     */
    public void deleteFile(final File file) {
        deleteFiles.add(file);
    }

    /**
     * This returns the union of keys from all per-file maps as a fresh set, so each file is
     * visited once even when several fields change.
     */
    public Collection<File> getUpdatedFiles() {
        HashSet<File> files = new HashSet<>(fileStatusUpdates.keySet());
        files.addAll(fileSizes.keySet());
        files.addAll(fileErrors.keySet());
        files.addAll(fileRenames.keySet());
        files.addAll(fileChecksums.keySet());
        return files;
    }

    public File getRenamed(final File file) {
        return fileRenames.get(file);
    }

    /**
     * The live set is returned, so callers can change the request's deletions.
     */
    public Collection<File> getDeleteFiles() {
        return deleteFiles;
    }

    public ResponseFileStatus getStatus(final File file) {
        return fileStatusUpdates.get(file);
    }

    public Long getFileSize(final File file) {
        return fileSizes.get(file);
    }

    public String getErrorMessage(final File file) {
        return fileErrors.get(file);
    }

    public Long getChecksum(final File file) {
        return fileChecksums.get(file);
    }

    /**
     * @param problemRecords
     * 		the problemRecords to set
     */
    public void addProblemRecords(final List<String> problemRecords) {
        // A defensive copy. A null argument throws here.
        this.problemRecords = new ArrayList<>(problemRecords);
    }

    /**
     * @return the problem records to be added to the ACK
     */
    public List<String> getAddedProblemRecords() {
        return problemRecords;
    }

    /**
     * Sets the state of the acknowledgement.
     *
     * @param newState
     *            the state to set
     */
    public void setState(final State newState) {
        state = newState;
    }

    /**
     * @param date
     * the time to set as Creation Date
     */
    public void setReportCreationDate(final String date){
        this.date = date;
    }

    /**
     * @return the state to set the ack to
     */
    public State getState() {
        return state;
    }


    /**
     * @return the time to set Creation Date to
     */
    public String getReportCreationDate(){
        return this.date;
    }

    /**
     * Sets the reason of the acknowledgement.
     *
     * @param newReason
     *            the reason to set
     */
    public void setReason(final State newReason) {
        reason = newReason;
    }

    /**
     * @return the reason to set the ack to
     */
    public State getReason() {
        return reason;
    }
    /**
     * Sets the number of retrieval retries of the acknowledgement.
     *
     * @param retries
     *            the retries to set
     */
    public void setRetries(final BigInteger retries) {
        this.retries = retries;
    }

    /**
     * @return the number of retries
     */
    public BigInteger getRetries() {
        return retries;
    }

    /**
     * Sets the error of the acknowledgement.
     *
     * @param newErr
     * the error to set
     */
    public void setError(final String newErr) {
        errMsg = newErr;
    }

    /**
     * @return the error message to set the ack to
     */
    public String getError() {
        return errMsg;
    }


    /**
     * Requests the check whether the delivery of response files is complete
     *
     * If all files are delivered the acknowledgement is marked as DELIVERED
     */
    public void setCheckFinishedDelivery() {
        // This can only be switched on. There is no way to clear the flag once set.
        finishedDelivery = true;
    }

    public boolean isCheckFinishedDelivery() {
        return finishedDelivery;
    }


    public RetrievalReference getLastSampleReference() {
        return lastSampleReference;
    }

    public void setLastSampleReference(RetrievalReference lastSampleReference) {
        this.lastSampleReference = lastSampleReference;
    }


    public void setConsolidationTime(Long consolidationTime) {
        this.consolidationTime = consolidationTime;
    }

    public Long getConsolidationTime() {
        return consolidationTime;
    }

    public boolean isRequestCompletionTimeRequired(){
        return isRequestCompletionTimeRequired;
    }

    public void setRequestCompletionTimeRequired(final boolean isRequestCompletionTimeRequired){
        this.isRequestCompletionTimeRequired = isRequestCompletionTimeRequired;
    }


}
