/*
 * Checks that the public login and auth-error pages of the admin module are served without
 * credentials: page posts only the module and action to /executer and decodes the answer as UTF-8.
 */
package seltevo.billing.server.admin.action.pub;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

public class PubPagesTest extends ServerTestBase {

    private static String page(String action) throws Exception {
        return new String(post("/executer", form("module", "admin", "action", action)), StandardCharsets.UTF_8);
    }

    @Test
    public void loginIsAFormWithoutLogin() throws Exception {
        String login = page("pub.Login");
        // The message is the whole page, shown when the check fails.
        assertTrue(login, login.contains("<form") && login.contains("name=\"pswd\""));
    }

    @Test
    public void authErrorLeadsBackToTheLoginWithoutLogin() throws Exception {
        String error = page("pub.AuthError");
        // The error page must offer the way back to the login page.
        assertTrue(error, error.contains("Ошибка входа") && error.contains("pub.Login"));
    }
}
