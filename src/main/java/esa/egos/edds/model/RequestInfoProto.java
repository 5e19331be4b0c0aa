/*
 * Holds request summaries as two serializable beans and turns a RequestInfo, with its ResponseFile
 * entries, into a length-prefixed byte frame. Setters fill the fields, and unset fields stay null.
 * toFramedByteArray writes the body into memory first so that its length is known, then puts the
 * length in front of it. RequestInfo.write and ResponseFile.write share the static writeText and
 * writeLong helpers, and a request writes its files inline through their write method. The order
 * of the calls in those two write methods fixes the byte layout, so reordering, adding or removing
 * a call changes the frame for whatever reads it.
 */
package esa.egos.edds.model;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Summary of a request as published to status listeners: RequestInfo with its ResponseFile
 * entries.
 * <p>
 * RequestInfo.toFramedByteArray() writes the frame that types.RequestInfoRec reads back, with a
 * DataOutputStream (big-endian): an int with the length of the body, then the body. In the body a
 * field that may be unset is a boolean "present" flag followed, when true, by the value; a text is
 * an int byte count and its UTF-8 bytes, an enum is the text of its name, a time is a long, a list
 * is an int count and its entries. The fields follow in the order of the write methods below.
 */
public final class RequestInfoProto {

    /**
     * Only a holder for the nested types, so it is never instantiated.
     */
    private RequestInfoProto() {
    }

    /**
     * One request; times are milliseconds since the epoch.
     */
    public static class RequestInfo implements Serializable {

        /**
         * Changing this value stops earlier Java-serialized RequestInfo objects from
         * deserializing.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The request states, named as the model's State.
         */
        public enum State {
            /**
             * A state goes into the frame as the text of its name, never its ordinal, so renaming
             * a constant changes the bytes sent but reordering the constants does not.
             */
            SUBMITTED,
            QUEUED,
            ACTIVE,
            SERVER_COMPLETED,
            DELIVERED,
            DELIVERED_PARTIAL_RESULTS,
            DELIVERED_RESP_DELETED,
            COMPLETED_NO_RESULTS,
            CANCELED,
            SUSPENDED,
            ERROR_ACCESS_DENIED,
            ERROR_DELIVERY,
            ERROR_INVALID_REQUEST,
            ERROR_LIMIT_EXCEEDED,
            ERROR_LOCALLY_DELIVERED,
            ERROR_SERVER_NOT_AVAILABLE,
            ERROR_UNKNOWN
        }

        private String requestId;
        private String requestType;
        private String subType;
        private State state;
        private String username;
        private String role;
        private String mission;
        private String domain;
        private String dataSource;
        /**
         * Times, counters and the percentage are wrapper types, so an unset one stays null and is
         * written as a lone false flag. Their setters take primitives, so once set, such a field
         * cannot be cleared back to null through them.
         */
        private Long creationTime;
        private Long scheduledTime;
        private Long completionTime;
        private Long filterStartTime;
        private Long filterEndTime;
        private String retryReason;
        private Long retrievedSamples;
        private Long filteredSamples;
        private Double percentage;
        private String error;
        private Long retries;
        /**
         * Grows only through addAllResponseFiles and is exposed only as a read-only view.
         */
        private final List<ResponseFile> responseFiles = new ArrayList<ResponseFile>();
        private final List<String> problemRecords = new ArrayList<String>();

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestType() {
            return requestType;
        }

        public void setRequestType(String requestType) {
            this.requestType = requestType;
        }

        public String getSubType() {
            return subType;
        }

        public void setSubType(String subType) {
            this.subType = subType;
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getMission() {
            return mission;
        }

        public void setMission(String mission) {
            this.mission = mission;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getDataSource() {
            return dataSource;
        }

        public void setDataSource(String dataSource) {
            this.dataSource = dataSource;
        }

        public Long getCreationTime() {
            return creationTime;
        }

        public void setCreationTime(long creationTime) {
            this.creationTime = creationTime;
        }

        public Long getScheduledTime() {
            return scheduledTime;
        }

        public void setScheduledTime(long scheduledTime) {
            this.scheduledTime = scheduledTime;
        }

        public Long getCompletionTime() {
            return completionTime;
        }

        public void setCompletionTime(long completionTime) {
            this.completionTime = completionTime;
        }

        public Long getFilterStartTime() {
            return filterStartTime;
        }

        public void setFilterStartTime(long filterStartTime) {
            this.filterStartTime = filterStartTime;
        }

        public Long getFilterEndTime() {
            return filterEndTime;
        }

        public void setFilterEndTime(long filterEndTime) {
            this.filterEndTime = filterEndTime;
        }

        public String getRetryReason() {
            return retryReason;
        }

        public void setRetryReason(String retryReason) {
            this.retryReason = retryReason;
        }

        public Long getRetrievedSamples() {
            return retrievedSamples;
        }

        public void setRetrievedSamples(long retrievedSamples) {
            this.retrievedSamples = retrievedSamples;
        }

        public Long getFilteredSamples() {
            return filteredSamples;
        }

        public void setFilteredSamples(long filteredSamples) {
            this.filteredSamples = filteredSamples;
        }

        public Double getPercentage() {
            return percentage;
        }

        public void setPercentage(double percentage) {
            this.percentage = percentage;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public Long getRetries() {
            return retries;
        }

        public void setRetries(long retries) {
            this.retries = retries;
        }

        /**
         * A read-only view backed by the list, so it also shows files added after it was obtained.
         */
        public List<ResponseFile> getResponseFilesList() {
            return Collections.unmodifiableList(responseFiles);
        }

        /**
         * Files are appended in iteration order, duplicates included, and the frame lists them in
         * that same order.
         */
        public void addAllResponseFiles(Iterable<ResponseFile> files) {
            for (ResponseFile file : files) {
                responseFiles.add(file);
            }
        }

        /**
         * The list itself, so callers add problem records to it.
         */
        public List<String> getProblemRecordsList() {
            return problemRecords;
        }

        /**
         * The frame described in {@link RequestInfoProto}.
         */
        public byte[] toFramedByteArray() {
            try {
                // The body goes into its own buffer first because its size must be written before
                // it.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                write(new DataOutputStream(body));
                // Sized as the body plus four bytes for the int prefix. For example, a 120-byte
                // body gives a 124-byte frame starting 00 00 00 78.
                ByteArrayOutputStream frame = new ByteArrayOutputStream(body.size() + Integer.BYTES);
                DataOutputStream out = new DataOutputStream(frame);
                out.writeInt(body.size());
                // Copies the body bytes after the length prefix that was just written.
                body.writeTo(out);
                // Pushes everything through the data stream into the frame buffer before its bytes
                // are taken.
                out.flush();
                return frame.toByteArray();
            } catch (IOException e) {
                // cannot happen when writing to memory
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Writes the body field by field, and a reader must consume the fields in exactly this
         * order. For example, requestId "R1" becomes 01 00 00 00 02 52 31, while a null subType
         * becomes the single byte 00.
         */
        private void write(DataOutputStream out) throws IOException {
            writeText(out, requestId);
            writeText(out, requestType);
            writeText(out, subType);
            // A null state is written as absent text, like any other unset text.
            writeText(out, state == null ? null : state.name());
            writeText(out, username);
            writeText(out, role);
            writeText(out, mission);
            writeText(out, domain);
            writeText(out, dataSource);
            writeLong(out, creationTime);
            writeLong(out, scheduledTime);
            writeLong(out, completionTime);
            writeLong(out, filterStartTime);
            writeLong(out, filterEndTime);
            writeText(out, retryReason);
            writeLong(out, retrievedSamples);
            writeLong(out, filteredSamples);
            // No helper exists for doubles, so the flag and the 8-byte value are written inline.
            out.writeBoolean(percentage != null);
            if (percentage != null) {
                out.writeDouble(percentage);
            }
            writeText(out, error);
            writeLong(out, retries);
            // The count is written even for an empty list, so no files show up as four zero bytes.
            out.writeInt(responseFiles.size());
            for (ResponseFile file : responseFiles) {
                // Each file writes its fields with no length of its own, so the reader must know
                // the file layout to find the next entry.
                file.write(out);
            }
            out.writeInt(problemRecords.size());
            for (String record : problemRecords) {
                // writeText takes nulls, so a null record becomes one false flag rather than
                // failing.
                writeText(out, record);
            }
        }
    }

    /**
     * One response file of a request.
     */
    public static class ResponseFile implements Serializable {

        /**
         * Changing this value stops earlier Java-serialized ResponseFile objects from
         * deserializing.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The file states, named as the model's ResponseFileStatus.
         */
        public enum FileState {
            /**
             * Sent by name, as for the request states, so renaming a constant changes the frame.
             */
            ACTIVE,
            SERVER_COMPLETED,
            DELIVERED_LOCAL,
            DELIVERED,
            ERROR
        }

        private String filename;
        private String originalFilename;
        /**
         * Size and checksum stay null until set, and the frame then marks them absent.
         */
        private Long size;
        private FileState state;
        private String error;
        private Long checksum;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getOriginalFilename() {
            return originalFilename;
        }

        public void setOriginalFilename(String originalFilename) {
            this.originalFilename = originalFilename;
        }

        public Long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public FileState getState() {
            return state;
        }

        public void setState(FileState state) {
            this.state = state;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public Long getChecksum() {
            return checksum;
        }

        public void setChecksum(long checksum) {
            this.checksum = checksum;
        }

        /**
         * Six fields in a fixed order, read back by position inside the enclosing request's body.
         */
        private void write(DataOutputStream out) throws IOException {
            writeText(out, filename);
            writeText(out, originalFilename);
            writeLong(out, size);
            // A null file state is written as absent text.
            writeText(out, state == null ? null : state.name());
            writeText(out, error);
            writeLong(out, checksum);
        }
    }

    /**
     * The count is of the UTF-8 bytes, not the characters. For example, "é" is one character but
     * two bytes, giving 01 00 00 00 02 C3 A9.
     */
    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /**
     * An absent value takes one byte and a present one takes nine. For example, 5 becomes 01
     * followed by 00 00 00 00 00 00 00 05.
     */
    private static void writeLong(DataOutputStream out, Long value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeLong(value);
        }
    }
}
