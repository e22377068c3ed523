/*
 * Rebuilds the stored text address of contract parameters when a city, street, area, quarter or
 * house changes, and formats address strings from templates. Each onUpdate* entry point queues a
 * task on a shared executor. The task opens a pooled connection in init, reads the changed
 * object's title, selects the contract_parameter_type_2 rows beneath it, fills an AddressStruct
 * for each row, picks a template with getAddressFormat and writes the result of getAddress back
 * through updatePS. Titles of the other levels are looked up through per-task caches. The optional
 * callable runs after the connection is closed, also when an SQLException was caught. getHouse and
 * getHouseFrac split a house string into its leading digits and the rest.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.directory.address.AddressArea;
import ru.seltevo.bgbilling.kernel.directory.address.AddressDirectoryManager;
import ru.seltevo.bgbilling.kernel.directory.address.AddressQuarter;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Утилиты для работы с адресом
 */
public class AddressUtils {

    private static final Logger logger = Logger.getLogger(AddressUtils.class);

    /**
     * Each parenthesised group is one optional piece with its own separator, and it is dropped
     * whole when its macro has no value. This default has no ${comment}, so a comment appears only
     * when a configured template uses that macro.
     */
    public static final String ADDRESS_FORMAT = "(${index})(, ${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)";
    
    /**
     * Shared by every onUpdate* method, so the updates run off the caller's thread. When the pool
     * rejects a task, the handler blocks the submitting thread on the queue's put until there is
     * room, so the update is not dropped.
     */
    private static final Executor executor = WorkerTask.newFixedThreadPool("AddressUpdater", null, null, 1, 30,
            new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution (Runnable r, ThreadPoolExecutor executor)
                {
                    try
                    {
                        executor.getQueue().put(r);
                    }
                    catch (InterruptedException e)
                    {
                        // Thread.interrupted() clears the interrupt flag. The error is logged and
                        // the rejected task is not queued.
                        Thread.interrupted();
                        logger.error(e.getMessage(), e);
                    }
                }
            });

    /**
     * Base for the queued update tasks. It holds the setup, the task's own connection, the five
     * statements prepared by init and the id-to-title caches. Each instance serves one run, so
     * caches and statements are never shared between tasks. Subclasses must call init before any
     * getter or any use of updatePS.
     */
    private static abstract class UpdateAddressInfoThread implements Runnable
    {
        /**
         * Per-task caches keyed by directory id. Only titles that were found are stored, so an id
         * with no row is queried again on every call and yields null each time.
         */
        private final HashMap<Integer, String> cities = new HashMap<Integer, String>(), streets = new HashMap<Integer, String>(),
            quarters = new HashMap<Integer, String>(), areas = new HashMap<Integer, String>();
        
        protected final Setup setup;
        /**
         * Set by init and owned by this task. The finally block of run closes it.
         */
        protected Connection con;
        protected PreparedStatement streetPS, quarterPS, areaPS, cityPS, updatePS;
        
        public UpdateAddressInfoThread (Setup setup)
        {
            this.setup = setup;
        }
        
        /**
         * Must run before any lookup; a failure to prepare the statements is thrown.
         */
        protected void init() throws SQLException
        {
            // The connection comes from the setup's pool. Every statement below is bound to it, so
            // all lookups and updates of one task share a single connection.
            con = setup.getDBConnectionFromPool();
            
            try
            {
                streetPS = con.prepareStatement("SELECT title from address_street WHERE id=?");
                quarterPS = con.prepareStatement("SELECT title from address_quarter WHERE id=?");
                areaPS = con.prepareStatement("SELECT title from address_area WHERE id=?");
                cityPS = con.prepareStatement("SELECT title from address_city WHERE id=?");
                // Rewrites the address column of one parameter row, chosen by cid and pid. Each
                // onUpdate* loop reuses this statement for every row it touches.
                updatePS = con.prepareStatement("UPDATE contract_parameter_type_2 SET address=? WHERE cid=? AND pid=?");
            }
            catch (SQLException e)
            {
                throw e;
            }
        }
        
        /**
         * Returns the cached title, or runs streetPS and caches the first column of the first row.
         * Returns null when the id has no row. For example, 40 contracts in houses on one street
         * cost a single query. getCity, getQuarter and getArea follow the same pattern, each with
         * its own statement and map.
         */
        protected final String getStreet(int id) throws SQLException
        {
            String result = streets.get(id);
            
            if (result == null)
            {
                streetPS.setInt(1, id);
                ResultSet rs = streetPS.executeQuery();
                
                if (rs.next())
                {
                    result = rs.getString(1);
                    streets.put(id, result);
                }
                
                rs.close();
            }
            
            return result;
        }
        
        protected final String getCity(int id) throws SQLException
        {
            String result = cities.get(id);
            
            if (result == null)
            {
                cityPS.setInt(1, id);
                ResultSet rs = cityPS.executeQuery();
                
                if (rs.next())
                {
                    result = rs.getString(1);
                    cities.put(id, result);
                }
                
                rs.close();
            }
            
            return result;
        }
        
        protected final String getQuarter(int id) throws SQLException
        {
            String result = quarters.get(id);
            
            if (result == null)
            {
                quarterPS.setInt(1, id);
                ResultSet rs = quarterPS.executeQuery();
                
                if (rs.next())
                {
                    result = rs.getString(1);
                    quarters.put(id, result);
                }
                
                rs.close();
            }
            
            return result;
        }
        
        protected final String getArea(int id) throws SQLException
        {
            String result = areas.get(id);
            
            if (result == null)
            {
                areaPS.setInt(1, id);
                ResultSet rs = areaPS.executeQuery();
                
                if (rs.next())
                {
                    result = rs.getString(1);
                    areas.put(id, result);
                }
                
                rs.close();
            }
            
            return result;
        }
        
        /**
         * Picks the template for one parameter. It tries addrs.format.pattern.<key><pid>, then
         * addrs.format.<key><pid>, then addrs.format, then ADDRESS_FORMAT, because each nested
         * call is passed as the default of the one around it. With format_key "a" and pid 5, the
         * first key tried is addrs.format.pattern.a5. A null format_key is concatenated as the
         * text null.
         */
        protected final String getAddressFormat(String keyPrefix ,int parameterId)
        {
            return setup.get("addrs.format.pattern."+keyPrefix+parameterId,
                setup.get("addrs.format."+keyPrefix+parameterId,
                    setup.get("addrs.format", AddressUtils.ADDRESS_FORMAT)));
        }
        
        /**
         * Closes the five statements from init. The runs call it only after their update work is
         * done.
         */
        protected void closePrepareStatements ()
            throws SQLException
        {
            streetPS.close();
            quarterPS.close();
            areaPS.close();
            cityPS.close();
            updatePS.close();
        }
    }    
    
    /**
     * Overload with no completion callback.
     */
    public static void onUpdateAddressCity (final Setup setup, final int cityId)
    {
    	onUpdateAddressCity(setup, cityId, null);
    }
            
    /**
     * Обновляет поле «Адрес» на уровне города
     */
    public static void onUpdateAddressCity (final Setup setup, final int cityId, final Callable<?> callable)
    {
        // The task runs later on the executor, so cityId and callable are captured as finals. The
        // caller returns at once, without waiting for any row to be rewritten.
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            public void run()
            {
                try
                {
                    init();
                    
                    // Reads the city title first. If the id has no row, nothing is updated, but
                    // the statements are still closed and the callable still runs.
                    cityPS.setInt(1, cityId);
                    ResultSet rs = cityPS.executeQuery();
                    
                    if (rs.next())
                    {
                        // One struct is reused for all rows. The city is set once here, and every
                        // other field is overwritten on each row, so values from one contract
                        // never leak into the next address.
                        final AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setCity(rs.getString(1));
                        
                        rs.close();
                        
                        // выбираем данные из адреса
                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, "
                            + "param.floor, param.comment as param_comment, param.format_key "
                            + "FROM contract_parameter_type_2 as param "
                            + "LEFT JOIN address_house as house ON house.id=param.hid "
                            + "LEFT JOIN address_street as street ON street.id=house.streetid "
                            + "WHERE street.cityid=?";
                        
                        // Selects every address parameter whose house lies on a street of this
                        // city, together with the house columns the template needs. Each row is
                        // one cid and pid pair to rewrite.
                        final PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, cityId);
                        rs = ps.executeQuery();
                        
                        while (rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            // getInt yields 0 for SQL NULL. A pod or floor of 0 or less becomes
                            // null, so its template group is dropped: floor 3 gives ", 3 эт." and
                            // floor 0 gives nothing.
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");
                            // Titles of the other levels come through the per-task caches, so many
                            // houses in the same quarter or street cost one query per distinct id.
                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            // A house number of 0, including a NULL column, becomes "0", which
                            // getAddress then clears to null.
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod((podInt>0)?String.valueOf(podInt):null);
                            addressStruct.setFloor((floorInt>0)?String.valueOf(floorInt):null);
                            addressStruct.setComment(rs.getString("param_comment"));

                            // Formats with the template chosen from this row's format_key and pid,
                            // then writes the text to the row identified by cid and pid.
                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"),pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        
                        rs.close();
                        ps.close();
                    }
                    
                    // Reached only when no SQLException was thrown above.
                    closePrepareStatements();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Closes the task's connection on success and on failure alike, before the
                    // callback runs.
                    ServerUtils.closeConnection(con);
                }
                
                try
                {
                	// The callback runs after the connection is closed and also after a caught
                	// SQLException. It therefore signals that the task ended, not that it
                	// succeeded. Exceptions it throws are only printed.
                	if(callable != null)
	                	callable.call();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Overload with no completion callback.
     */
    public static void onUpdateAddressStreet (final Setup setup, final int streetId)
    {
    	onUpdateAddressStreet(setup, streetId, null);
    }
    
    /**
     * Обновляет поле «Адрес» на уровне улицы
     */
    public static void onUpdateAddressStreet (final Setup setup, final int streetId, final Callable<?> callable)
    {
        // Same flow as the city update, keyed on the street. The street title is fixed, and the
        // city is resolved per row from street.cityid.
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            public void run()
            {
                try
                {
                    init();
                    
                    streetPS.setInt(1, streetId);
                    ResultSet rs = streetPS.executeQuery();
                    
                    if (rs.next())
                    {
                        final AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setStreet(rs.getString(1));
                        
                        rs.close();
                        
                        // выбираем данные из адреса
                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, "
                            + "param.pod, param.floor, param.comment as param_comment, street.cityid, param.format_key  "
                            + "FROM contract_parameter_type_2 as param "
                            + "LEFT JOIN address_house as house ON house.id=param.hid "
                            + "LEFT JOIN address_street AS street ON house.streetid = street.id "
                            + "WHERE house.streetid=?";
                        
                        // Rows are those whose house has this street id. The join to
                        // address_street only supplies cityid for the city title.
                        final PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, streetId);
                        rs = ps.executeQuery();
                        
                        while (rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");
                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod((podInt>0)?String.valueOf(podInt):null);
                            addressStruct.setFloor((floorInt>0)?String.valueOf(floorInt):null);
                            addressStruct.setComment(rs.getString("param_comment"));
                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"),pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        
                        rs.close();
                        ps.close();
                    }
                    
                    closePrepareStatements();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }
                
                try
                {
                	if(callable != null)
	                	callable.call();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Overload with no completion callback.
     */
    public static void onUpdateAddressArea (final Setup setup, final int areaId)
    {
    	onUpdateAddressArea(setup, areaId, null);
    }
    
    /**
     * Обновляет поле «Адрес» на уровне района
     */
    public static void onUpdateAddressArea (final Setup setup, final int areaId, final Callable<?> callable)
    {
        // Same flow keyed on house.areaid. The area title is fixed, and city, street and quarter
        // are resolved per row.
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            public void run()
            {
                try
                {
                    init();
                    
                    areaPS.setInt(1, areaId);
                    ResultSet rs = areaPS.executeQuery();
                    
                    if (rs.next())
                    {
                        final AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setArea(rs.getString(1));
                        
                        rs.close();
                        
                        // выбираем данные из адреса
                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, "
                            + "param.pod, param.floor, param.comment as param_comment, street.cityid, param.format_key  "
                            + "FROM contract_parameter_type_2 as param "
                            + "LEFT JOIN address_house as house ON house.id=param.hid "
                            + "LEFT JOIN address_street AS street ON house.streetid = street.id "
                            + "WHERE house.areaid=?";
                        
                        final PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, areaId);
                        rs = ps.executeQuery();
                        
                        while (rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");
                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod((podInt>0)?String.valueOf(podInt):null);
                            addressStruct.setFloor((floorInt>0)?String.valueOf(floorInt):null);
                            addressStruct.setComment(rs.getString("param_comment"));
                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"),pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        
                        rs.close();
                        ps.close();
                    }
                    
                    closePrepareStatements();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }
                
                try
                {
                	if(callable != null)
	                	callable.call();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    
    /**
     * Public entry without a callback. The overload that takes a callable is protected, unlike
     * those of the other levels.
     */
    public static void onUpdateAddressQuarter (final Setup setup, final int quarterId)
    {
    	onUpdateAddressQuarter(setup, quarterId, null);
    }
    
    /**
     * Обновляет поле «Адрес» на уровне квартала
     */
    protected static void onUpdateAddressQuarter (final Setup setup, final int quarterId, final Callable<?> callable)
    {
        // Same flow keyed on house.quarterid, with the quarter title fixed and city, area and
        // street resolved per row.
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            public void run()
            {
                try
                {
                    init();
                    
                    quarterPS.setInt(1, quarterId);
                    ResultSet rs = quarterPS.executeQuery();
                    
                    if (rs.next())
                    {
                        final AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setQuarter(rs.getString(1));
                        
                        rs.close();
                        
                        // выбираем данные из адреса
                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, "
                            + "param.pod, param.floor, param.comment as param_comment,street.cityid, param.format_key "
                            + "FROM contract_parameter_type_2 as param "
                            + "LEFT JOIN address_house as house ON house.id=param.hid "
                            + "LEFT JOIN address_street AS street ON house.streetid = street.id "
                            + "WHERE house.quarterid=? ";
                        
                        final PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, quarterId);
                        rs = ps.executeQuery();
                        
                        while (rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod((podInt>0)?String.valueOf(podInt):null);
                            addressStruct.setFloor((floorInt>0)?String.valueOf(floorInt):null);
                            addressStruct.setComment(rs.getString("param_comment"));
                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"),pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        
                        rs.close();
                        ps.close();
                    }
                    
                    closePrepareStatements();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }
                
                try
                {
                	if(callable != null)
	                	callable.call();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Overload with no completion callback.
     */
    public static void onUpdateHouse (final Setup setup, final int hid)
    {
    	onUpdateHouse(setup, hid, null);
    }
    
    /**
     * Обновляет поле «Адрес» на уровне дома
     */
    public static void onUpdateHouse (final Setup setup, final int hid, final Callable<?> callable)
    {
        // Unlike the other levels, the house fields are read once, and only the fields of each
        // contract change between rows.
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            public void run()
            {
                try
                {
                    init();
                    
                    // получаем данные дома
                    StringBuilder query = new StringBuilder(
                    		"SELECT house.*, street.cityid FROM address_house as house ").append(
                    		" LEFT JOIN address_street AS street ON house.streetid = street.id ").append(
                    		"WHERE house.id=").append(hid);

                    AddressStruct addressStruct = null;
                    
                    // hid is an int, so it is appended into the SQL text instead of being bound as
                    // a parameter.
                    Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery(query.toString());
                    
                    // If the house id has no row, addressStruct stays null and no parameter is
                    // rewritten.
                    if (rs.next())
                    {
                        addressStruct = new AddressStruct();
                        // The city is reached through the house's street, which is why
                        // address_house is joined to address_street for cityid.
                        addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                        addressStruct.setArea(getArea(rs.getInt("areaid")));
                        addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                        addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                        addressStruct.setIndex(rs.getString("box_index"));
                        addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                        addressStruct.setFrac(rs.getString("frac"));
                    }
                    
                    rs.close();
                    st.close();
                    
                    if (addressStruct != null)
                    {
                        // The builder is reused for the second query, which selects only the
                        // parameters that point at this house.
                        query.setLength(0);
                        query.append("SELECT param.cid, param.pid, param.flat, param.room, "
                                + "param.pod, param.floor, param.comment AS param_comment, param.format_key "
                                + "FROM contract_parameter_type_2 AS param WHERE param.hid=").append(hid);
                        
                        st = con.createStatement();
                        rs = st.executeQuery(query.toString());
                        
                        while(rs.next())
                        {
                            int pid = rs.getInt("pid");
                            
                            int podInt = rs.getInt("param.pod");
                            int floorInt = rs.getInt("floor");
                            
                            // Only these five fields vary per contract. Index, city, area,
                            // quarter, street, house and frac keep the values from the house row.
                            // getAddress sets a house of "0" to null in this shared struct, and
                            // that null carries over to later rows with the same output.
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod((podInt>0)?String.valueOf(podInt):null);
                            addressStruct.setFloor((floorInt>0)?String.valueOf(floorInt):null);
                            addressStruct.setComment(rs.getString("param_comment"));
                            
                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"),pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        
                        updatePS.close();
                        rs.close();
                        st.close();
                    }
                    
                    closePrepareStatements();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }
                
                // As in the other levels, the callback runs after the connection is closed,
                // whatever the SQL outcome was.
                try
                {
                	if(callable != null)
	                	callable.call();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Составляет адрес используя карту параметров setup
     */
    @Deprecated
    public static final String getAddress (Preferences setup, AddressStruct addressStruct)
    {
        // Looks up the template under the format key "default".
        return getAddress(setup, addressStruct, "default");
    }

    /**
     * Составляет адрес используя карту параметров setup и идентификатор соответствующего адресного формата последнего
     */    
    public static final String getAddress (Preferences setup, AddressStruct addressStruct, String formatKey)
    {
       // Same fallback chain as getAddressFormat, but keyed by formatKey alone, with no parameter
       // id. The order is addrs.format.pattern.<key>, then addrs.format.<key>, then addrs.format,
       // then ADDRESS_FORMAT.
       String addressFormat = setup.get("addrs.format.pattern."+formatKey,
               setup.get("addrs.format."+formatKey, setup.get("addrs.format", ADDRESS_FORMAT)));
        return getAddress(addressFormat, addressStruct);
    }

    
    /**
     * Заполняет объект addressStruct данными о адресе
     * 
     * @throws SQLException 
     */
    public static final AddressStruct getAddressStruct (Connection con, 
    		int houseId, String flat, String room, String pod, String floor, String comment) throws SQLException
    {
        // Builds the struct for one house through AddressDirectoryManager. It loads the house,
        // then its area, street and quarter, and finally the city through the street's city id.
        AddressDirectoryManager addressDirectoryManager = new AddressDirectoryManager(con);
        ru.seltevo.bgbilling.kernel.directory.address.AddressHouse addressHouse = addressDirectoryManager.getAddressHouse(houseId);
        AddressArea addressArea = addressDirectoryManager.getAddressArea(addressHouse.getAreaId());
        AddressStreet addressStreet = addressDirectoryManager.getAddressStreet(addressHouse.getStreetId());
        AddressQuarter addressQuarter = addressDirectoryManager.getAddressQuarter(addressHouse.getQuarterId());
        ru.seltevo.bgbilling.kernel.directory.address.AddressCity addressCity = addressDirectoryManager.getAddressCity(addressStreet.getCityId());
        
        AddressStruct addressStruct = new AddressStruct();
        addressStruct.setIndex(addressHouse.getPostIndex());
        addressStruct.setCity(addressCity.getTitle());
        // Area and quarter may be absent; they map to null, so their template groups drop out. The
        // city, street and house results are used without a null check, so the house id and its
        // street must exist.
        addressStruct.setArea((addressArea!=null)?addressArea.getTitle():null);
        addressStruct.setQuarter((addressQuarter!=null)?addressQuarter.getTitle():null);
        addressStruct.setStreet(addressStreet.getTitle());
        // The number is converted with String.valueOf, so 0 becomes "0" and is later cleared by
        // getAddress. Pod and floor are stored as given, with none of the zero-to-null handling
        // that the update loops apply.
        addressStruct.setHouse(String.valueOf(addressHouse.getHouse()));
        addressStruct.setFrac(addressHouse.getFrac());
        addressStruct.setFlat(flat);
        addressStruct.setRoom(room);
        addressStruct.setPod(pod);
        addressStruct.setFloor(floor);
        addressStruct.setComment(comment);
        
        return addressStruct;
    }
    
    /**
     * Составляет адрес используя строку addressFormat и структуру addressStruct
     */
    public static final String getAddress (final String addressFormat, AddressStruct addressStruct)
    {
    	// Changes the struct passed in. An area or quarter holding either placeholder title
    	// compared here, and a house of "0", are set to null so their groups vanish from the
    	// output. Callers that reuse the struct see these changes.
    	if ("Не указано".equals(addressStruct.getArea()) || "Не указан".equals(addressStruct.getArea()))
        {
            addressStruct.setArea(null);
        }
        
        if ("Не указано".equals(addressStruct.getQuarter()) || "Не указан".equals(addressStruct.getQuarter()))
        {
            addressStruct.setQuarter(null);
        }
        
        if ("0".equals(addressStruct.getHouse()))
        {
            addressStruct.setHouse(null);
        }
        
        // Splits on "(" and then ")", so each group and each piece of literal text between groups
        // becomes its own list entry; empty pieces are skipped. For "(${index})(, ${city})" the
        // list is "${index}" and ", ${city}". Parentheses therefore cannot appear as literal text
        // in a template.
        List<String> addressParts = new ArrayList<String>();
        for(String addressPart: addressFormat.split("\\("))
        {
            if(!addressPart.isEmpty())
            {
                for(String part: addressPart.split("\\)"))
                {
                    if(!part.isEmpty())
                        addressParts.add(part);
                }
            }
        }
        
        // Each known macro is replaced in turn, and a group whose macro has no value becomes
        // empty. A macro name outside these twelve is left in the output as written.
        replaceMacros("index", addressStruct.getIndex(), addressParts);
        replaceMacros("city", addressStruct.getCity(), addressParts);
        replaceMacros("area", addressStruct.getArea(), addressParts);
        replaceMacros("quarter", addressStruct.getQuarter(), addressParts);
        replaceMacros("street", addressStruct.getStreet(), addressParts);
        replaceMacros("house", addressStruct.getHouse(), addressParts);
        replaceMacros("frac", addressStruct.getFrac(), addressParts);
        replaceMacros("flat", addressStruct.getFlat(), addressParts);
        replaceMacros("room", addressStruct.getRoom(), addressParts);
        replaceMacros("pod", addressStruct.getPod(), addressParts);
        replaceMacros("floor", addressStruct.getFloor(), addressParts);
        replaceMacros("comment", addressStruct.getComment(), addressParts);
    
        // Joining the remaining parts gives the address. Each group carries its own separator, so
        // a dropped group leaves no stray comma.
        StringBuilder address = new StringBuilder();
        for(String addressPart: addressParts)
            address.append(addressPart);
        
        return address.toString();
    }
    
    /**
     * Replaces ${key} in every part that contains it. When Utils.notEmptyString rejects the value,
     * the whole part is replaced with "", which is how an optional group disappears. A blanked
     * part no longer contains later macros, so a group holding two macros survives only if both
     * have values.
     */
    private static void replaceMacros(String key, String value, List<String> addressParts)
    {
        // With a null list or key there is nothing to match, and the call returns without changes.
        if(addressParts == null || key == null)
            return;
        
        for(int index=0; index<addressParts.size(); index++)
        {
            String macros = "${"+key+"}";
            String result = "";
            
            // indexOf greater than -1 means the macro occurs somewhere in the part. replace then
            // substitutes every occurrence of it in that part.
            if(addressParts.get(index).indexOf(macros) > -1)
            {
                if(Utils.notEmptyString(value))
                    result = addressParts.get(index).replace(macros, value);
                
                addressParts.set(index, result);
            }
        }
    }
    
    /**
     * Prints a sample. With these values the default template gives "123456, Примерск, ул.
     * Тестовая, д. 1, кв. 10, 2 под., 9 эт.", because the area, quarter, frac and room groups have
     * no value and vanish.
     */
    public static void main(String[] args)
    {
    	AddressStruct addressStruct = new AddressStruct();
    	addressStruct.setIndex("123456");
    	addressStruct.setCity("Примерск");
    	addressStruct.setStreet("ул. Тестовая");
    	addressStruct.setHouse("1");
    	addressStruct.setFlat("10");
    	addressStruct.setPod("2");
    	addressStruct.setFloor("9");
    	System.out.println(getAddress(ADDRESS_FORMAT, addressStruct));
    }

    /**
     * Returns the suffix that starts at the first non-digit, or "" when the input is null, empty
     * or all digits. "12А" gives "А", "12/3" gives "/3", and "А12" gives the whole string.
     * Character.isDigit accepts any Unicode decimal digit, not only ASCII digits.
     */
    public static String getHouseFrac(String value)
    {
        String result = "";

        if (value == null || value.isEmpty())
            return result;

        for(int index=0; index<value.length(); index++)
        {
            if(!Character.isDigit(value.charAt(index)))
            {
                result = value.substring(index);
                break;
            }
                
        }
        
        return result;
    }
    
    /**
     * Returns the leading run of digits, the counterpart of getHouseFrac. "12А" gives "12", "А12"
     * gives "", and null or empty gives "". For any non-null input, getHouse(v) followed by
     * getHouseFrac(v) rebuilds v.
     */
    public static String getHouse(String value)
    {
        StringBuilder buf = new StringBuilder("");

        if (value == null || value.isEmpty())
            return buf.toString();

        for(int index=0; index<value.length(); index++)
        {
            char ch = value.charAt(index);
            
            // Stops at the first non-digit, which is the same index at which getHouseFrac starts
            // its suffix.
            if(!Character.isDigit(ch))
                break;
            
            buf.append(ch);    
        }
        
        return buf.toString();
    }
}
