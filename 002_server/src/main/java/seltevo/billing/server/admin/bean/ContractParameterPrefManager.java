/*
 * Reads and maintains contract parameter definitions in the contract_parameters_pref table through
 * a JDBC connection supplied by the caller. Full rows become ContractParameterPref objects through
 * one shared mapper that unpacks a flags byte into four booleans. The save method packs those
 * booleans back with the same bit values: 1 history, 2 write, 4 read, 8 always visible. List order
 * comes from the sort column: new rows get the next free sort value, and moveParam swaps sort
 * values between neighbours.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

public class ContractParameterPrefManager
{
    /**
     * Shared by every method; the caller owns it, and no method here closes or commits it.
     */
    protected Connection con = null;
    protected DefaultServerSetup setup = null;
    
    public ContractParameterPrefManager(Connection con)
    {
        this.con = con;
    }
    
    public ContractParameterPrefManager(Connection con, DefaultServerSetup setup)
    {
        this.con = con;
        this.setup = setup;
    }

    /**
     * A positive type keeps only rows whose pt equals it, while zero or a negative value returns
     * every row, all ordered by sort. Any exception is printed, not thrown, so the caller gets
     * whatever was collected so far, possibly an empty list.
     */
    public List<ContractParameterPref> getContractParameterPrefList(int type)
    {
        List<ContractParameterPref> list = new ArrayList<ContractParameterPref>();
        try {
            StringBuilder query = new StringBuilder("SELECT * FROM ").append("contract_parameters_pref");
            if (type > 0)
                query.append(" WHERE pt=").append(type);
            query.append(" ORDER BY sort");
            
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query.toString());
            while (rs.next()) {
                ContractParameterPref pref = new ContractParameterPref();
                setContractParameterPrefData(rs, pref);
                list.add(pref);
            }
            rs.close();
            st.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
    
    /**
     * Returns null when no row has this id or when the query fails, because the exception is only
     * printed.
     */
    public ContractParameterPref getContractParameterPref(int id)
    {
        ContractParameterPref result = null;
        try {
            ResultSet rs = null;
            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ").append("contract_parameters_pref");
            query.append(" WHERE id=?");
            
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, id);
            rs = ps.executeQuery();
            while(rs.next()) {
                result = new ContractParameterPref();
                setContractParameterPrefData(rs, result);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Inserts when the id is zero or negative and updates otherwise. Flags example: history and
     * read set with write and always-visible cleared gives 1 | 4 = 5.
     */
    public void updateContractParameterPref(ContractParameterPref pref) throws BGException
    {
        try {
            String query = null;
            PreparedStatement ps = null;
            int flags = pref.isHistory() ? 1 : 0;
            flags |= pref.isWrite() ? 2 : 0;
            flags |= pref.isRead() ? 4 : 0;
            flags |= pref.isAlwaysVisible() ? 8 : 0;

            if (pref.getId() <= 0) {
                // Gives a new row the next sort value: with a current maximum of 7 the new row
                // gets 8, and an empty table gives 1.
                query = "SELECT if( isnull( max(sort) ), 1, max(sort) + 1 ) FROM contract_parameters_pref";
                ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                if(rs.next())
                    pref.setSort(rs.getInt(1));
                ps.close();
                query = "INSERT INTO contract_parameters_pref SET title=?, sort=?, script=?, pt=?, flags=?";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                // The type is written only on insert, so the update branch never changes pt.
                // Placeholders 4 and 5 differ between the branches, while 1 to 3 are shared and
                // bound after the branch.
                ps.setInt(4, pref.getType());
                // The largest possible flags value is 15, so the byte cast loses nothing.
                ps.setByte(5, (byte)flags);
            } else {
                query = "UPDATE contract_parameters_pref SET title=?, sort=?, script=?, flags=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setByte(4, (byte)flags);
                ps.setInt(5, pref.getId());
            }
            
            ps.setString(1, pref.getTitle());
            ps.setInt(2, pref.getSort());
            ps.setString(3, pref.getScript());
            ps.executeUpdate();
            // Stores the generated key back into pref, so after an insert the caller's object
            // carries its new id.
            if(pref.getId() <= 0)
                pref.setId(ServerUtils.lastInsertId(ps));
            ps.close();
            
            // Runs only after a successful insert or update, since a SQLException skips it and is
            // rethrown as BGException.
            ContractParameterManager.resetParametersHistoryMap();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
    
    /**
     * Does not renumber sort, which leaves gaps. That is harmless because ordering and moveParam
     * only compare sort values.
     */
    public void deleteContractParameterPref(int id) throws BGException
    {
        try {
            String query = "DELETE FROM contract_parameters_pref WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
    
    /**
     * Reads id, type, title and flags but not sort or script, in sort order. A null set returns
     * every row; otherwise ids not in the set are skipped in Java after being read.
     */
    public List<ContractParameterPref> getParameterList(Set<Integer> ids) throws BGException
    {
        List<ContractParameterPref> list = new ArrayList<ContractParameterPref>();
        try {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT id, pt, title, flags FROM contract_parameters_pref ORDER BY sort");
            while (rs.next()) {
                ContractParameterPref parameter = new ContractParameterPref();
                parameter.setId(rs.getInt(1));
                if (ids != null && !ids.contains(parameter.getId()))
                {
                    continue;
                }
                
                parameter.setType(rs.getInt(2));
                parameter.setTitle(rs.getString(3));
                byte flags = rs.getByte(4);
                parameter.setHistory((flags & 1) > 0);
                parameter.setWrite((flags & 2) > 0);
                parameter.setRead((flags & 4) > 0);
                parameter.setAlwaysVisible((flags & 8) > 0);
                list.add(parameter);
            }
            rs.close();
            st.close();
            return list;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * A where value of 1 moves the parameter toward larger sort values, and any other value moves
     * it toward smaller ones. It does this by swapping sort values with the nearest neighbour.
     * Example: the current sort is 3 and where is 1; the next row has sort 5, so the parameter
     * gets 5 and the neighbour gets 3.
     */
    public void moveParam(int id, int where) throws BGException
    {
        try {
            // вспомогательные переменные
            int currentId = id;
            int currentPos = 0;
            // текущее значение sort для id
            String query = "SELECT sort FROM contract_parameters_pref WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // An unknown id leaves currentPos at 0. The neighbour search then starts from 0.
            if (rs.next()) {
                currentPos = rs.getInt(1);
            }
            ps.close();

            // id и sort параметра который нужно поменять местами c текущим
            int anotherId = 0;
            int anotherPos = 0;

            if (where == 1) {
                query = "SELECT id, sort FROM contract_parameters_pref WHERE sort>? AND id!=? ORDER BY sort LIMIT 1";
            } else {
                query = "SELECT id, sort FROM contract_parameters_pref WHERE sort<? AND id!=? ORDER BY sort DESC LIMIT 1";
            }
            ps = con.prepareStatement(query);
            ps.setInt(1, currentPos);
            ps.setInt(2, id);
            rs = ps.executeQuery();
            if (rs.next()) {
                anotherId = rs.getInt(1);
                anotherPos = rs.getInt(2);
            }
            rs.close();
            ps.close();

            // меняем местами значения поля сортировки для параметра с указаным id и его соседа сверху или снизу
            if (anotherId != 0 && anotherPos != 0) {
                query = "UPDATE contract_parameters_pref SET sort=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, anotherPos);
                ps.setInt(2, currentId);
                // The two updates run as separate statements on the caller's connection. That
                // connection's auto-commit setting decides whether they commit together.
                ps.executeUpdate();

                ps.setInt(1, currentPos);
                ps.setInt(2, anotherId);
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Получение списка параметров указанного типа из contract_parameters_pref
     */
    public List<IdTitle> getParamList(int paramTypeId) throws BGException
    {
        // Unlike getContractParameterPrefList, a type of 0 matches only rows with pt 0, not all
        // rows.
        List<IdTitle> list = new ArrayList<IdTitle>();
        try {
            String query = "SELECT id, title FROM contract_parameters_pref WHERE pt=? ORDER BY sort";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, paramTypeId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new IdTitle(rs.getInt("id"), rs.getString("title")));
            }
            rs.close();
            ps.close();
            return list;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Groups id and title pairs by pt. Because the map is a LinkedHashMap filled in sort order,
     * types appear in the order of their lowest-sorted parameter, and each list is in sort order.
     */
    public Map<Integer, List<IdTitle>> getParamMapByType() throws BGException
    {
        Map<Integer, List<IdTitle>> paramMap = new LinkedHashMap<Integer, List<IdTitle>>();
        try {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT id, pt, title FROM contract_parameters_pref ORDER BY sort");
            while (rs.next()) {
                int pt = rs.getInt(2);
                List<IdTitle> parameters = paramMap.get(pt);
                if (parameters == null) {
                    parameters = new ArrayList<IdTitle>();
                    paramMap.put(pt, parameters);
                }
                parameters.add(new IdTitle(rs.getInt(1), rs.getString(3)));
            }
            rs.close();
            st.close();
            return paramMap;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
    
    public Map<Integer, Integer> getParamTypeMap() throws BGException
    {
        // Maps each parameter id to its type in a HashMap, so iteration order is not defined.
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        try {
            StringBuffer query = new StringBuffer();
            query.append("SELECT id, pt FROM ").append("contract_parameters_pref");
            
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query.toString());
            while(rs.next()) {
                result.put(rs.getInt(1), rs.getInt(2));
            }
            rs.close();
            st.close();
        } catch(SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }
    
    /**
     * Reads columns by name, so it needs a full row such as the SELECT * queries return.
     */
    private void setContractParameterPrefData(ResultSet rs, ContractParameterPref pref) throws SQLException
    {
        pref.setId(rs.getInt("id"));
        pref.setType(rs.getInt("pt"));
        pref.setSort(rs.getInt("sort"));
        pref.setTitle(rs.getString("title"));
        pref.setScript(rs.getString("script"));
        // Only the four low bits are tested; any higher bits in the stored byte are ignored.
        byte flags = rs.getByte("flags");
        pref.setHistory((flags & 1) > 0);
        pref.setWrite((flags & 2) > 0);
        pref.setRead((flags & 4) > 0);
        pref.setAlwaysVisible((flags & 8) > 0);
    }
}
