/*
 * Saves a scheduled task from request parameters. When id is "new" it inserts a row into
 * scheduled_tasks; otherwise it updates the row with that id. Afterwards it publishes a
 * ScheduledTaskReloadEvent. Before the write, the class_id parameter is looked up in
 * scheduled_class to get a numeric id, and both the numeric id and the parameter text are stored.
 * When the id parameter is missing, nothing is written and no event is published.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateScheduledTask
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        String id = getParameter("id");
        // Without an id the method cannot choose between insert and update, so it returns with no
        // write and no reload event.
        if( id == null )
            return;

        // Each schedule field comes from a list parameter turned into a long by Utils.packValues.
        // min and hh pass 0 as the second argument; dm, dw and mm pass 1.
        long min = Utils.packValues(Utils.toList(getParameter("min")), 0);
        long hh = Utils.packValues(Utils.toList(getParameter("hh")), 0);
        long dm = Utils.packValues(Utils.toList(getParameter("dm")), 1);
        long dw = Utils.packValues(Utils.toList(getParameter("dw")), 1);
        long mm = Utils.packValues(Utils.toList(getParameter("mm")), 1);

        Date date1 = TimeUtils.convertDateToSqlDate(getDateParameter("date1"));
        Date date2 = TimeUtils.convertDateToSqlDate(getDateParameter("date2"));

        // class_id carries class text, not a number; it is matched against scheduled_class.class
        // just below.
        String clazz = getParameter("class_id", null);
        String comment = getParameter("comment", "");
        int status = getIntParameter("status", 0);
        int prior = getIntParameter("prior", 1);
        String params = getParameter("params", "");
        String moduleId = getParameter("module_id", null);

        PreparedStatement ps = null;
        String query = null;

        // resolve the class id by the class name
        int classId = 0;
        // If no scheduled_class row matches, classId stays 0 and the task is still written, with
        // class set to the given text.
        query = "SELECT id FROM scheduled_class WHERE class=?";
        PreparedStatement classPs = con.prepareStatement(query);
        classPs.setString(1, clazz);
        ResultSet rs = classPs.executeQuery();
        if( rs.next() ){
            classId = rs.getInt("id");
        }
        classPs.close();


        // Only the literal "new" inserts. Any other id becomes the WHERE key of the UPDATE, so an
        // id with no matching row changes nothing.
        if( "new".equals(id) ) {
            query = "INSERT INTO scheduled_tasks ( mm, dm, dw, hh, min, date1, date2, status, class_id, class, module_id, prior, comment, params ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
            ps = con.prepareStatement(query);
        }
        else {
            query = "UPDATE scheduled_tasks set mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, status=?, class_id=?, class=?, module_id=?, prior=?, comment=?, params=? WHERE id=?";
            ps = con.prepareStatement(query);
           // Placeholder 15 is the id. Placeholders 1 to 14 are bound once below for both
           // statements, because both list the columns in the same order.
           ps.setString(15, id);
        }

        if (ps != null) {
            ps.setLong(1, mm);
            ps.setLong(2, dm);
            ps.setLong(3, dw);
            ps.setLong(4, hh);
            ps.setLong(5, min);
            ps.setDate(6, date1);
            ps.setDate(7, date2);
            ps.setInt(8, status);

            ps.setInt(9, classId);
            ps.setString(10, clazz);
            ps.setString(11, moduleId);
            ps.setInt(12, prior);
            ps.setString(13, comment);
            ps.setString(14, params);

            ps.executeUpdate();

            ps.close();
        }

        // The event is published on both the insert and update paths, after the write has run.
        EventProcessor.getInstance().publish(new ScheduledTaskReloadEvent());
    }
}
