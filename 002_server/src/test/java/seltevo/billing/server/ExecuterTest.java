/*
 * Checks login and dispatch of /executer on the started server. A wrong password gives an error
 * status whose text names the wrong password, while the seeded admin gets the user list. An
 * unknown module or action gives an error status.
 */
package seltevo.billing.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

public class ExecuterTest extends ServerTestBase {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneRunsTheAction() throws Exception {
        Document refused = callAs("admin", "wrong", "admin", "UserList");
        assertEquals("error", status(refused));
        assertTrue(refused.getDocumentElement().getTextContent().contains("Неправильный пароль"));

        assertEquals("admin", text(ok(call("admin", "UserList")), "/data/users/user[@id='1']/@login"));
    }

    @Test
    public void unknownModuleOrActionAnswersError() throws Exception {
        assertEquals("error", status(call("nosuchmodule", "UserList")));
        assertEquals("error", status(call("admin", "NoSuchAction")));
    }
}
