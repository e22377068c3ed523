/*
 * Holds one row of a register: the register and contract it belongs to, its amount and date, the
 * balance item id, type id and comment, and a uniqueId string. RegisterItemManager maps each field
 * to a column of a monthly payment_register_item table and fills them back when loading.
 */
package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Date;

public class RegisterItem
{
	/**
	 * An id of zero or less marks an item not yet stored; updateRegisterItem inserts such an item
	 * and then sets this field to the generated key.
	 */
	private int id;
	private int registerId;
	private int contractId;
	/**
	 * summa has no default and stays null until set; it is bound as is to the summa decimal(10,2)
	 * column.
	 */
	private BigDecimal summa;
	private int balanceItemId;
	private String balanceItemComment;
	private Date date;
	/**
	 * Starts as an empty string because the insert writes it to a NOT NULL column;
	 * checkItemsWithUniqueId ignores blank ids, so empty ones never clash.
	 */
	private String uniqueId = "";
	/**
	 * Stored in the ptid column, which reads depend on addPtidColumn having added to older tables.
	 */
	private int balanceItemTypeId;

	public int getId()
	{
		return id;
	}

	/**
	 * The upper-case ID accessors are older aliases over the same fields as their Id counterparts.
	 */
	@Deprecated
	public int getID()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	@Deprecated
	public void setID(int id)
	{
		this.id = id;
	}

	public int getRegisterId()
	{
		return registerId;
	}

	@Deprecated
	public int getRegisterID()
	{
		return registerId;
	}

	public void setRegisterId(int registerId)
	{
		this.registerId = registerId;
	}

	@Deprecated
	public void setRegisterID(int registerId)
	{
		this.registerId = registerId;
	}

	public int getContractId()
	{
		return contractId;
	}

	@Deprecated
	public int getContractID()
	{
		return contractId;
	}

	public void setContractId(int contractId)
	{
		this.contractId = contractId;
	}

	@Deprecated
	public void setContractID(int contractId)
	{
		this.contractId = contractId;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	public void setSumma(BigDecimal summa)
	{
		this.summa = summa;
	}

	public int getBalanceItemId()
	{
		return balanceItemId;
	}

	@Deprecated
	public int getBalanceItemID()
	{
		return balanceItemId;
	}

	public void setBalanceItemId(int balanceItemId)
	{
		this.balanceItemId = balanceItemId;
	}

	@Deprecated
	public void setBalanceItemID(int balanceItemId)
	{
		this.balanceItemId = balanceItemId;
	}

	public String getBalanceItemComment()
	{
		return balanceItemComment;
	}

	public void setBalanceItemComment(String balanceItemComment)
	{
		this.balanceItemComment = balanceItemComment;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public int getBalanceItemTypeId()
	{
		return balanceItemTypeId;
	}

	@Deprecated
	public int getBalanceItemTypeID()
	{
		return balanceItemTypeId;
	}

	public void setBalanceItemTypeId(int balanceItemTypeId)
	{
		this.balanceItemTypeId = balanceItemTypeId;
	}

	@Deprecated
	public void setBalanceItemTypeID(int balanceItemTypeId)
	{
		this.balanceItemTypeId = balanceItemTypeId;
	}
}
