/*
 * Rebuilds a RequestInfo from a length-prefixed byte frame by reading its fields in one fixed
 * order, where each optional text or number is preceded by a boolean presence flag. The
 * constructor checks the declared length against the buffer, then readRequestInfo reads the scalar
 * fields, the response files through readResponseFile, and the problem records, using readText and
 * readLong for the flagged values. Reader and writer must agree field by field: a field read out
 * of turn shifts every field after it.
 */
package esa.egos.edds.types;

import esa.egos.edds.model.RequestInfoProto;
import esa.egos.edds.model.RequestInfoProto.RequestInfo;
import esa.egos.edds.model.RequestInfoProto.ResponseFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A RequestInfo read back from the frame RequestInfo.toFramedByteArray() writes (the layout is
 * described in {@link RequestInfoProto}).
 */
public class RequestInfoRec {

    private final RequestInfo requestInfo;

    /**
     * @throws IllegalArgumentException if the bytes are not a complete frame
     */
    public RequestInfoRec(byte[] frame) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            // The big-endian 4-byte prefix must fit in what follows it: a 10-byte buffer leaves 6
            // bytes, so a declared length of 7 is refused, while 6 or less passes.
            int length = in.readInt();
            // the buffer a BytesMessage hands over may be longer than the frame: what follows it is not read
            if (length > frame.length - Integer.BYTES) {
                throw new IllegalArgumentException("Frame length " + length + " exceeds the "
                        + (frame.length - Integer.BYTES) + " bytes received");
            }
            requestInfo = readRequestInfo(in);
        } catch (IOException e) {
            // A frame that ends inside a field makes the stream throw EOFException, which is an
            // IOException, so truncation surfaces as this IllegalArgumentException.
            throw new IllegalArgumentException("Incomplete request information frame", e);
        }
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    private static RequestInfo readRequestInfo(DataInputStream in) throws IOException {
        RequestInfo info = new RequestInfo();
        info.setRequestId(readText(in));
        info.setRequestType(readText(in));
        info.setSubType(readText(in));
        // The state travels as its constant name, and an absent flag leaves it unset; an unknown
        // name makes valueOf throw IllegalArgumentException, which leaves the constructor
        // uncaught.
        String state = readText(in);
        if (state != null) {
            info.setState(RequestInfo.State.valueOf(state));
        }
        info.setUsername(readText(in));
        info.setRole(readText(in));
        info.setMission(readText(in));
        info.setDomain(readText(in));
        info.setDataSource(readText(in));
        Long value = readLong(in);
        if (value != null) {
            info.setCreationTime(value);
        }
        value = readLong(in);
        if (value != null) {
            info.setScheduledTime(value);
        }
        value = readLong(in);
        if (value != null) {
            info.setCompletionTime(value);
        }
        value = readLong(in);
        if (value != null) {
            info.setFilterStartTime(value);
        }
        value = readLong(in);
        if (value != null) {
            info.setFilterEndTime(value);
        }
        info.setRetryReason(readText(in));
        value = readLong(in);
        if (value != null) {
            info.setRetrievedSamples(value);
        }
        value = readLong(in);
        if (value != null) {
            info.setFilteredSamples(value);
        }
        // The percentage has its own flag followed by an 8-byte double rather than going through
        // readLong.
        if (in.readBoolean()) {
            info.setPercentage(in.readDouble());
        }
        info.setError(readText(in));
        value = readLong(in);
        if (value != null) {
            info.setRetries(value);
        }
        // A count precedes the files and also the problem records; a negative file count makes the
        // ArrayList constructor throw IllegalArgumentException.
        int files = in.readInt();
        List<ResponseFile> responseFiles = new ArrayList<ResponseFile>(files);
        for (int i = 0; i < files; i++) {
            responseFiles.add(readResponseFile(in));
        }
        info.addAllResponseFiles(responseFiles);
        int records = in.readInt();
        for (int i = 0; i < records; i++) {
            info.getProblemRecordsList().add(readText(in));
        }
        return info;
    }

    private static ResponseFile readResponseFile(DataInputStream in) throws IOException {
        ResponseFile file = new ResponseFile();
        file.setFilename(readText(in));
        file.setOriginalFilename(readText(in));
        Long size = readLong(in);
        if (size != null) {
            file.setSize(size);
        }
        String state = readText(in);
        if (state != null) {
            file.setState(ResponseFile.FileState.valueOf(state));
        }
        file.setError(readText(in));
        Long checksum = readLong(in);
        if (checksum != null) {
            file.setChecksum(checksum);
        }
        return file;
    }

    private static String readText(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        // Text is a flag, a 4-byte byte count and that many UTF-8 bytes, so a false flag gives
        // null while a count of 0 gives an empty string.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Long readLong(DataInputStream in) throws IOException {
        // The boxed Long lets callers tell an absent value from a stored 0 and skip the setter.
        return in.readBoolean() ? Long.valueOf(in.readLong()) : null;
    }
}
