/*
 * Checks the admin user actions against the user table: listing, creating and editing, and
 * deleting. Logins carry System.nanoTime() so each run makes new users. callAs sends a request as
 * another user, whose stored pswd is the digest of the password that user logs in with.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.Utils;
import seltevo.billing.server.ServerTestBase;

public class UserActionsTest extends ServerTestBase {

    @Test
    public void userListListsTheUsers() throws Exception {
        String login = "u" + System.nanoTime();
        // The key sql returns is the id the list uses for the user element.
        int id = sql("INSERT INTO user SET login=?, name='Иван', descr='d', status=1", login);
        Document users = ok(call("admin", "UserList"));
        String user = "/data/users/user[@id='" + id + "']/";
        assertEquals(login + "|Иван|d|1", text(users, user + "@login") + "|" + text(users, user + "@name") + "|"
            + text(users, user + "@descr") + "|" + text(users, user + "@status"));
    }

    @Test
    public void userUpdateCreatesRefusesADuplicateLoginAndEdits() throws Exception {
        String login = "u" + System.nanoTime();
        String row = "SELECT CONCAT_WS('|', login, name, descr, pswd) FROM user WHERE id=?";
        ok(call("admin", "UserUpdate", "id", "new", "login", login, "name", "Иван", "descr", "d", "user_pswd", "x"));
        String id = select("SELECT id FROM user WHERE login=?", login);
        // pswd reads back as 'x', the value sent as user_pswd.
        assertEquals(login + "|Иван|d|x", select(row, id));

        // The same login in upper case counts as a duplicate and is answered with a message.
        Document duplicate = call("admin", "UserUpdate", "id", "new", "login", login.toUpperCase(), "name", "n", "descr", "d");
        assertEquals("message", status(duplicate));

        // The edit sends no password, and the stored one stays 'x'.
        ok(call("admin", "UserUpdate", "id", id, "login", login, "name", "Пётр", "descr", "e"));
        assertEquals(login + "|Пётр|e|x", select(row, id));

        // only user 1 or the user himself edits a user
        String other = "o" + System.nanoTime();
        sql("INSERT INTO user SET login=?, pswd=?", other, Utils.getDigest("y", "UTF-8"));
        // The other user is neither user 1 nor the edited user, so the edit is answered with a
        // message and the row is unchanged.
        assertEquals("message", status(callAs(other, "y", "admin", "UserUpdate", "id", id, "login", login, "name", "Павел", "descr", "e")));
        assertEquals(login + "|Пётр|e|x", select(row, id));
    }

    @Test
    public void userDeleteNeedsAnIdAndKeepsTheUser() throws Exception {
        // A delete without an id gets the error status.
        assertEquals("error", status(call("admin", "UserDelete")));
        // Deleting user 1 answers ok, yet the admin row is still there.
        ok(call("admin", "UserDelete", "id", "1"));
        assertEquals("admin", select("SELECT login FROM user WHERE id=1"));
    }
}
