package esa.egos.edds.db.model;

/**
 * A request state known to the database; the name matches a model State constant.
 */
public class State {
    /**
     * Must be spelled exactly as the matching model State constant.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
