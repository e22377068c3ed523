package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.common.model.IdTitle;

/**
 * A group of contract parameters as its events carry it.
 */
public class ContractParameterGroup extends IdTitle {
}
