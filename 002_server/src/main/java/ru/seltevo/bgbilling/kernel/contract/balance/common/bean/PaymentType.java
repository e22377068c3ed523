package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A payment type (table contract_payment_types): flag 0 editable, 1 not; type 0 leaf, 1 branch; up the parent.
 */
public class PaymentType extends IdTitle {
    /**
     * Read from column up. Flag and type keep the raw numbers that the list filters match.
     */
    private int parentId;
    private int flag;
    private int type;

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
