package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Класс управления видами платежей и счетов, сидят в contract_payment_types
 * и contract_charge_types
 * 
 * 
 * @deprecated Не используйте эти методы, ориентируйтесь
 * на public-методы из ChargeTypeDao и PaymentTypeDao
 *
 */
@Deprecated
public class PaymentAndChargeTypeManager
{

    /**
     * Data access goes through the two DAOs built on this connection. Only getPaymentOrChargeTypes
     * and isPaymentTypeExists query it directly.
     */
    private Connection con;
    
    PaymentTypeDao paymentTypeDao;
    ChargeTypeDao chargeTypeDao;
    
    /** устаревший флаг, не использовать
     * @see ChargeType */
    public static final int FLAG_EDITABLE = 0;
    /** устаревший флаг, не использовать
     * @see ChargeType */
    public static final int FLAG_NOTEDITABLE = 1;
    
    /** Константа 
     * для идентификации ветвей в дереве чарджтайпов
     * @see ChargeType
     */
    public static final int TYPE_BRANCH = 1;
    /** Константа 
     * для идентификации листьев в дереве чарджтайпов
     * @see ChargeType
     */
    public static final int TYPE_LEAF = 0;

    public PaymentAndChargeTypeManager(Connection c)
    {
        super();
        con = c;
        
        paymentTypeDao = new PaymentTypeDao(con);
        chargeTypeDao = new ChargeTypeDao(con);
    
    }
    
    /**
     * Дает мап видов платежей (mode 0) или счетов.
     * Используйте методы из {@link ChargeTypeDao} и {@link PaymentTypeDao}
     */
	protected Map<String, String> getPaymentOrChargeTypes(int mode) throws SQLException {
		// Mode 0 reads payment types, and any other mode reads charge types. Both keys and titles
		// are read as strings.
		Map<String, String> result = new HashMap<String, String>();
		String tableName = mode == 0 ? "contract_payment_types"
				: "contract_charge_types";
		try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM "
				+ tableName); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				result.put(rs.getString(1), rs.getString(2));
			}
		}
		return result;
	}
    
 /**
     * Получение списка видов счетов 
     * 
     * @throws SQLException
     */
    public List<IdTitle> getChargeTypes(Integer flag) throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        // Only leaf entries of the charge type tree are returned (TYPE_LEAF). Branches are
        // excluded.
        list.addAll(getChargeTypes(flag, TYPE_LEAF));
        return list;
    }
    
    /**
     * Получение списка видов счетов 
     */
    public List<ChargeType> getChargeTypes(Integer flag, Integer type) 
    {
        try
        {
            // A DAO failure is printed, and an empty list is returned instead of an exception.
            return chargeTypeDao.list(flag, type, false);
        }
        catch (BGException e)
        {
            e.printStackTrace();
        }
        return new ArrayList<ChargeType>();
    }

    
    /**
     * Получение списка видов платежей по флагу 
     * 
     * @throws SQLException 
     */
    public List<IdTitle> getPaymentTypes(Integer flag) throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        // Only leaf payment types are returned, as with charge types.
        list.addAll(getPaymentTypes(flag, TYPE_LEAF));
        return list;
    }
    
    /**
     * Получение списка видов платежей по флагу 
     * 
     * @throws SQLException 
     */
    public List<PaymentType> getPaymentTypes(Integer flag, Integer type) throws SQLException
    {
        try {
            return paymentTypeDao.list(flag, type);
        } catch(BGException e) {
            e.printStackTrace();
        }
        return new ArrayList<PaymentType>();
    }

    /**
     * Дает название вида счета по его ID из contract_charge_types.
     * @param chid ID вида счета.
     * @return Строка с названием вида счета.
     */
    public String getChargeTitleById(int chid)
    {
        try {
            // Returns an empty string on a DAO error. A missing id is not handled here, so what
            // happens depends on what get returns for it.
            return chargeTypeDao.get(chid).getTitle();
        } catch(BGException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Дает название вида счета по его ID из contract_charge_types.
     * @param chid ID вида счета.
     * @return Строка с названием вида счета.
     * @deprecated Используйте getChargeTypes в с последующим перебором сета
     */
    @Deprecated
    public String getChargeTitleByID(int chid) throws SQLException
    {
        return getChargeTitleById(chid);
    }

    /**
     * Дает название вида платежа по его ID из contract_payment_types.
     * @param pid ID платежа.
     * @return Строка с названием вида платежа.
     */
    public String getPaymentTitleById(int pid) throws SQLException
    {
        try {
            // The same behaviour as getChargeTitleById: a DAO error gives an empty string.
            return paymentTypeDao.get(pid).getTitle();
        } catch(BGException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Дает название вида платежа по его ID из contract_payment_types.
     * @param pid ID платежа.
     * @return Строка с названием вида платежа.
     * @deprecated Используйте getPaymentTypes в с последующим перебором сета
     */
    @Deprecated
    public String getPaymentTitleByID(int pid) throws SQLException
    {
        return getPaymentTitleById(pid);
    }

    /**
     * Проверяет существование в БД вида платежа 
     * @param id - тип платежа id 
     */
    public boolean isPaymentTypeExists(int id)
    {
        // Returns false both when the id is absent and when the query fails. The two cases are not
        // distinguished.
        boolean result = false;
        try {
            PreparedStatement ps = con.prepareStatement(
                    "SELECT id FROM contract_payment_types WHERE id="+id);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
                result = true;
            rs.close();
            ps.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
