/*
 * Translates a ResponseFileStatus into the ResponseFile.FileState constant of the same name, and
 * fails for any status other than the five listed.
 */
package esa.egos.edds.types;

import esa.egos.edds.model.RequestInfoProto.ResponseFile;
import esa.egos.edds.model.ResponseFileStatus;

/**
 * Maps the model's enums to those of the published request information.
 */
public final class ProtoToXmlEnumMapper {

    private ProtoToXmlEnumMapper() {
    }

    /**
     * The file state of the same name.
     */
    public static ResponseFile.FileState xmlFileStateToProtoFileState(ResponseFileStatus status) {
        // A null status throws NullPointerException here, as any switch on a null enum reference
        // does.
        switch (status) {
        case ACTIVE:
            return ResponseFile.FileState.ACTIVE;
        case SERVER_COMPLETED:
            return ResponseFile.FileState.SERVER_COMPLETED;
        case DELIVERED_LOCAL:
            return ResponseFile.FileState.DELIVERED_LOCAL;
        case DELIVERED:
            return ResponseFile.FileState.DELIVERED;
        case ERROR:
            return ResponseFile.FileState.ERROR;
        // Reached only by a status constant that none of the cases above matches.
        default:
            throw new IllegalArgumentException("Unknown response file status: " + status);
        }
    }
}
