/*
 * Builds a table report of individual payments over a date range, with a selectable set of columns
 * and a row limit. getData builds a SELECT whose column list comes from getFields, appends
 * optional filters and up to three sort terms from addOrder, and converts each row into a list of
 * strings. getFields fills the titles field in the same order as the emitted columns. getOptions
 * returns those titles, so it is meaningful only after getData has run. When the amount column is
 * shown and the sum is positive, a final row carries the total.
 */
package seltevo.billing.server.reports.mobile.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.mobile.MobileParamType;
import seltevo.billing.server.reports.mobile.MobileReport;
import seltevo.billing.server.reports.mobile.MobileReportType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.common.Utils;

public class PaymentsTableMobileReport extends MobileReport {

    /**
     * Column headers built by getFields during getData. They stay null until then, so getOptions
     * passes null under titles before the first run.
     */
    private List<String> titles=null;

    @Override
    public MobileReportType getReportType(Connection con) {
        List<MobileParamType> list = new ArrayList<MobileParamType>();
        Calendar cal1 = Calendar.getInstance();
        // The default range covers the last twenty days up to today.
        cal1.add(Calendar.DAY_OF_YEAR, -20);
        list.add(new MobileParamType("Date1", 1, "От даты", TimeUtils.format(cal1, "dd.MM.yyyy") ));
        list.add(new MobileParamType("Date2", 1, "До даты", TimeUtils.format(Calendar.getInstance(), "dd.MM.yyyy") ));

        LinkedHashMap<Integer, String> fields = new LinkedHashMap<Integer, String>();
        fields.put(1, "Договор");
        fields.put(2, "Комментарий");
        fields.put(3, "Пользователь");
        fields.put(4, "Сумма");
        fields.put(5, "Дата");
        fields.put(6, "Тип платежа");
        fields.put(7, "Примечание");
        // The keys are the column codes getFields understands. The default omits 7, so the
        // Примечание column appears only when chosen.
        list.add(new MobileParamType("fields", 4, "Поля", "1,2,3,4,5,6", fields));

        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        map.put(10, "10");
        map.put(100, "100");
        map.put(1000, "1000");
        // The row limit is offered as 10, 100 or 1000, with 100 as the default.
        list.add(new MobileParamType("limit", 2, "Макс. размер табл.", "100", map));
        return new MobileReportType("Приходы( табличный )", list);
    }

    @Override
    public List<Object> getData() throws BGIllegalArgumentException{
        this.grafType = TableType;
        ArrayList<Object> list= null;
        try {
            Map<Integer, User> usersMap = new UserManager(con).getUsersMap();
            // If either converted date is null, the whole query block is skipped and getData
            // returns null.
            Date date1 = TimeUtils.convertDateToSqlDate(TimeUtils.parseDate(getParameter("Date1"), "dd.MM.yyyy"));
            Date date2 = TimeUtils.convertDateToSqlDate(TimeUtils.parseDate(getParameter("Date2"), "dd.MM.yyyy"));
            String types = "", groups = "", mask = "", groupMode = "", users = "";

            String sort1 = getParameter("sort1");
            String sort2 = getParameter("sort2");
            String sort3 = getParameter("sort3");
            StringBuilder order = new StringBuilder();
            // Sort terms are appended in the order sort1, sort2, sort3, and blank or rejected
            // terms are skipped. For example, only sort2 set to "c3 DESC" yields " ORDER BY c3
            // DESC", sorting by amount through its alias.
            addOrder(order, sort1);
            addOrder(order, sort2);
            addOrder(order, sort3);

            // A missing or unparsable limit falls back to -1, which is placed directly into the
            // LIMIT clause.
            int limit = Utils.parseInt(getParameter("limit"), -1);
            if (date1 != null && date2 != null && types != null && groups != null) {
                long groupMask = Utils.enumToMask(groups);
                // titles is recreated before getFields runs, because getFields appends one header
                // per emitted column to it.
                titles=new ArrayList<String>();
                List<Integer> visList=Utils.toIntegerList(getParameter("fields","1,2,3,4,5,6"));

                // Each date is bound twice, once for the comparison and once for ISNULL, so a null
                // bound would disable that side of the range. The guard above keeps both non-null
                // here, and both bounds are inclusive.
                String query = "SELECT "+getFields(visList)+" FROM contract AS t1, contract_payment AS t2, contract_payment_types AS t3  WHERE t1.id=t2.cid AND t3.id = t2.pt AND ( t2.dt >= ? OR ISNULL( ? ) ) AND ( t2.dt <= ? OR ISNULL( ? ) ) ";

                // With mask 6, "or" keeps contracts whose gr shares any of those bits. Any other
                // mode requires gr & 6 = 6, meaning both bits are set.
                if ( groupMask != 0 && Utils.notEmptyString(groupMode) ) {
                    if (groupMode.equals("or")) {
                        query += " AND t1.gr & "+groupMask+" > 0 ";
                    } else {
                        query += " AND t1.gr & "+groupMask+"="+groupMask+" ";
                    }
                }
                if ( Utils.notEmptyString(types) ) {
                    query += "AND t2.pt IN ( "+ types +" ) ";
                }
                if ( Utils.notEmptyString(users) ) {
                    query += "AND t2.uid IN ( "+ users +" ) ";
                }
                if ( Utils.notEmptyString(mask) ) {
                    query += "AND t1.title REGEXP '"+ mask +"' ";
                }
                if ( order.length() > 0 ) {
                    query += order.toString();
                }
                query += " LIMIT 0,"+limit;
                PreparedStatement ps = con.prepareStatement( query );
                ps.setDate( 1, date1 );
                ps.setDate( 2, date1 );
                ps.setDate( 3, date2 );
                ps.setDate( 4, date2 );
                ResultSet rs = ps.executeQuery();
                list = new ArrayList<Object>();
                BigDecimal sum = BigDecimal.ZERO;
                // indexOf gives -1 for an unselected code, so the position becomes 0, which never
                // matches a 1-based column. For example, fields 1,3,4 give iU=2 and iS=3. These
                // positions line up with the result columns only while every selected code is one
                // that getFields handles.
                int iU=visList.indexOf(3)+1;
                int iS=visList.indexOf(4)+1;
                while( rs.next() ) {
                    ArrayList<String> rowList=new ArrayList<String>();
                    // Columns run from 1 to titles.size() because getFields added exactly one
                    // title per emitted column.
                    for (int i=1;i<titles.size()+1;i++) {
                        if (i==iU) {
                            // The user column holds a numeric id. It is replaced by the name from
                            // usersMap, or by ??? when the id is not in the map.
                            User user = usersMap.get(rs.getInt(i));
                            rowList.add(user != null ? user.getName() : "???");
                        } else rowList.add(rs.getString(i));
                    }
                    // Amounts are summed as BigDecimal from their text form. Null amounts are
                    // skipped, and unparsable ones add zero.
                    if (iS>0) {
                        String summa = rs.getString(iS);
                        if (summa!=null)
                            sum = sum.add( Utils.parseBigDecimal( summa, BigDecimal.ZERO) );
                    }

                    list.add(rowList);
                }
                // A positive sum implies the amount column is present, so iS-1 is a valid index.
                // The total row is a String array, blank except under the amount, for example
                // Всего:1500.00.
                if (sum.compareTo(BigDecimal.ZERO)==1) {
                    String[] s = new String[titles.size()];
                    for (int i=0;i<titles.size();i++) s[i]="";
                    s[iS-1]="Всего:" + sum.toPlainString();
                    list.add(s);
                }
            }
        } catch(Exception ex) {
            // Any exception, including date parsing or SQL errors, is printed and swallowed. list
            // then holds the rows read so far, or is still null.
            ex.printStackTrace();
        }
        return list;
    }
    @Override
    public Map<String, Object> getOptions() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // titles is stored even when it is null.
        map.put("titles",titles);
        return map;
    }

    /**
     * Maps each code to a SQL column with a fixed alias and appends the matching header, in the
     * order the codes were given. Codes outside 1–7 add nothing.
     */
    private String getFields(List<Integer> visList) {
        StringBuilder fd=new StringBuilder();
        if (visList.size() > 0) {
            for (int i: visList) {
                switch (i) {
                    case 1: fd.append("t1.title AS c1,"); titles.add("Договор"); break;
                    case 7: fd.append("t1.comment AS c2,"); titles.add("Примечание"); break;
                    case 4: fd.append("t2.summa AS c3,"); titles.add("Сумма"); break;
                    case 5: fd.append("t2.dt AS c4,"); titles.add("Дата"); break;
                    case 6: fd.append("t3.title AS c5,"); titles.add("Тип платежа"); break;
                    case 2: fd.append("t2.comment AS c6,"); titles.add("Комментарий"); break;
                    case 3: fd.append("t2.uid AS c7,"); titles.add("Пользователь"); break;
                }
            }
            // Drops the trailing comma. If every code is unknown the builder is empty, this
            // throws, and getData's catch leaves its result null.
            fd.deleteCharAt(fd.length()-1);
        } else {
            // An empty selection still yields the amount column, so the query always has at least
            // one column.
            fd.append("t2.summa AS c3");
            titles.add("Сумма");
        }
        return fd.toString();
    }

    private void addOrder(StringBuilder order, String sort) {
        // sort expressions are limited to column names and directions
        if ( Utils.notBlankString(sort) && sort.matches("[\\w.,\\s]+") ) {
            // The first accepted term opens the clause with ORDER BY, and later terms are joined
            // with commas.
            if (order.length() == 0) {
                order.append(" ORDER BY ");
                order.append(sort);
            } else {
                order.append(",");
                order.append(sort);
            }
        }
    }

}
