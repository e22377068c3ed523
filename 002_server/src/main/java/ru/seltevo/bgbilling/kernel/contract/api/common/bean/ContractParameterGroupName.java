package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A group of contract parameters (table contract_parameter_group_name): the parameters a contract of the
 * group shows.
 */
public class ContractParameterGroupName extends IdTitle {
}
