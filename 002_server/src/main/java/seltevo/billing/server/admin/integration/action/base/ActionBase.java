/*
 * Gives integration actions shared lookups of register load patterns: each reads the register type
 * from the request's "regtype" parameter, defaulting to CHARGE_REGISTER, and asks a new
 * RegisterLoadPatternManager built on the action's setup.
 */
package seltevo.billing.server.admin.integration.action.base;

import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPatternManager;

import java.util.List;

public abstract class ActionBase extends seltevo.billing.server.ActionBase
{
	protected List<RegisterLoadPattern> getLoadPatterns()
	{
		int regtype = this.getIntParameter("regtype", Register.CHARGE_REGISTER);
		return new RegisterLoadPatternManager(setup).getLoadPatterns(regtype);
	}

	protected RegisterLoadPattern getPaymentLoadPatternById(int id)
	{
		int regtype = this.getIntParameter("regtype", Register.CHARGE_REGISTER);
		return new RegisterLoadPatternManager(setup).getLoadPatternById(id, regtype);
	}
	
	/**
	 * Older-named alias that only delegates to getPaymentLoadPatternById, so both resolve the
	 * pattern against the same regtype.
	 */
	@Deprecated
	protected RegisterLoadPattern getPaymentLoadPatternByID(int id)
	{
		return getPaymentLoadPatternById(id);
	}
}
