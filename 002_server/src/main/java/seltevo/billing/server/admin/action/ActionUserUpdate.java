/*
 * Creates or edits a user account from request parameters. It first rejects a login that another
 * user already has, compared case-insensitively. It then inserts a new user when id is "new", or
 * updates the existing one. Edits are allowed only for user 1 or for the user being edited, and
 * the password column changes only when user_pswd is sent.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionUserUpdate
        extends ActionBase {
    public void doAction()
            throws SQLException, BGException {
        String id = getParameter("id");
        String login = getParameter("login");
        String name = getParameter("name");
        String descr = getParameter("descr");

        // pswd is not part of the required check, so a new user can be inserted with a null
        // password.
        String pswd = getParameter("user_pswd");
        if (id == null || login == null || name == null
                || descr == null) {
            throw new BGIllegalArgumentException();
        }

        boolean exists = false;
        // Both sides are upper-cased, so "Admin" and "ADMIN" count as the same login.
        String query =
                "SELECT count(*) FROM user WHERE upper(login)=?";
        if (!"new".equals(id)) {
            // When editing, the edited user's own row is excluded, so keeping the same login is
            // not counted as a clash.
            query += "and id<>?";
        }
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, login.toUpperCase());
        if (!"new".equals(id)) {
            ps.setString(2, id);
        }
        ResultSet rs = ps.executeQuery();
        // count(*) yields one row, so this loop runs once and sets exists when the count is above
        // zero.
        while (rs.next()) {
            if (rs.getInt(1) > 0) {
                exists = true;
            }
        }
        rs.close();
        ps.close();
        if (exists) {
            throw new BGMessageException("Пользователь \"" + login +
                    "\" - уже существует!");
        }

        if ("new".equals(id)) {
            // dt is filled by the database's now(), not by a request parameter.
            query = "INSERT INTO user ( login, name, descr, pswd, dt ) VALUES ( ?, ?, ?, ?, now() )";
            ps = con.prepareStatement(query);
            ps.setString(1, login);
            ps.setString(2, name);
            ps.setString(3, descr);
            ps.setString(4, pswd);
            ps.executeUpdate();
            ps.close();
        }
        else {
            // only user 1 or the user themself may edit an existing user
            if ("1".equals(userID.toString()) || id.equals(userID.toString())) {
                // When user_pswd is absent, the second UPDATE runs instead and leaves the stored
                // password untouched.
                if (pswd != null) {
                    query = "UPDATE user set login=?, name=?, descr=?, pswd=? WHERE id=?";
                    ps = con.prepareStatement(query);
                    ps.setString(1, login);
                    ps.setString(2, name);
                    ps.setString(3, descr);
                    ps.setString(4, pswd);
                    ps.setString(5, id);
                    ps.executeUpdate();
                    ps.close();
                }
                else {
                    query = "UPDATE user set login=?, name=?, descr=? WHERE id=?";
                    ps = con.prepareStatement(query);
                    ps.setString(1, login);
                    ps.setString(2, name);
                    ps.setString(3, descr);
                    ps.setString(4, id);
                    ps.executeUpdate();
                    ps.close();
                }
            }
            else {
                throw new BGMessageException("Изменить пользователя может только он сам или пользователь 1");
            }
        }
    }
}
