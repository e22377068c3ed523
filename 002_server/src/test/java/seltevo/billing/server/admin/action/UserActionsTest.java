package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class UserActionsTest extends ServerTestBase {

    @Test
    public void userUpdateCreatesRefusesADuplicateLoginAndEdits() throws Exception {
        String login = "u" + System.nanoTime();
        ok(call("admin", "UserUpdate", "id", "new", "login", login, "name", "Иван", "descr", "d", "user_pswd", "x"));
        String id = text(call("admin", "UserList"), "/data/users/user[@login='" + login + "']/@id");

        Document duplicate = call("admin", "UserUpdate", "id", "new", "login", login.toUpperCase(), "name", "n", "descr", "d");
        assertEquals("message", status(duplicate));

        ok(call("admin", "UserUpdate", "id", id, "login", login, "name", "Пётр", "descr", "e"));
        assertEquals("Пётр", text(call("admin", "UserList"), "/data/users/user[@id='" + id + "']/@name"));
    }

    @Test
    public void userDeleteNeedsAnIdAndKeepsTheUser() throws Exception {
        assertEquals("error", status(call("admin", "UserDelete")));
        ok(call("admin", "UserDelete", "id", "1"));
        assertEquals("admin", text(call("admin", "UserList"), "/data/users/user[@id='1']/@login"));
    }
}
