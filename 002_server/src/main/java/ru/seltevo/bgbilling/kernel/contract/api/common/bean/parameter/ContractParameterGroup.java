package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

/**
 * A group of contract parameters as its events carry it.
 */
public class ContractParameterGroup {
    private int id;
    private String title;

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
}
