package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

/**
 * A contract status (table contract_status); contract.status holds its id.
 */
public class Status {
    /**
     * Set only by the constructor. There are no setters, so a status does not change.
     */
    private int id;
    private String title;

    public Status(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
