/*
 * Holds one contract_group row as plain properties; ContractGroupManager both fills it and writes
 * it back.
 */
package seltevo.billing.server.contract.bean;

/**
 * A contract group: bit id (0..62) of contract.gr, with its title (table contract_group).
 */
public class ContractGroup {
    private int id;
    private String title;
    private String comment;
    /**
     * Loaded as true only when the enable column is 1 and written back as 1 or 0; ActionListGroups
     * lists only groups where this is true.
     */
    private boolean enabled;
    /**
     * Uses the same 1 or 0 mapping on the editable column.
     */
    private boolean editable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
