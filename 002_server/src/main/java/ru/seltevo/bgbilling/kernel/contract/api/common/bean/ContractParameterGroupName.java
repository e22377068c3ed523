package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * A group of contract parameters (table contract_parameter_group_name): the parameters a contract of the
 * group shows.
 */
public class ContractParameterGroupName {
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
