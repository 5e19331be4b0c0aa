package esa.egos.edds.db.model;

/**
 * A request row with its large columns: the raw request XML and the error text.
 */
public class RequestWithBLOBs extends Request {
    /**
     * Both fields stay null unless set. Code that takes a Request also accepts this subclass.
     */
    private String rawRequest;

    private String error;

    public String getRawRequest() {
        return rawRequest;
    }

    public void setRawRequest(String rawRequest) {
        this.rawRequest = rawRequest;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
