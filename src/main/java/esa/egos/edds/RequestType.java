package esa.egos.edds;

/**
 * The kinds of request the server records.
 */
public enum RequestType {
    /**
     * The names are written into ids and read back with valueOf. Renaming one makes ids that use
     * the old name unreadable.
     */
    AccountRequest,
    BatchRequest,
    StreamRequest,
    DeleteRequest,
    DeleteData
}
