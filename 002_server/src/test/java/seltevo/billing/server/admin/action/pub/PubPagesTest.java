package seltevo.billing.server.admin.action.pub;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

public class PubPagesTest extends ServerTestBase {

    @Test
    public void loginAndAuthErrorAreHtmlWithoutLogin() throws Exception {
        String login = new String(post("/executer", form("module", "admin", "action", "pub.Login")), StandardCharsets.UTF_8);
        assertTrue(login, login.contains("<form") && login.contains("name=\"pswd\""));

        String error = new String(post("/executer", form("module", "admin", "action", "pub.AuthError")), StandardCharsets.UTF_8);
        assertTrue(error, error.contains("Ошибка входа") && error.contains("pub.Login"));
    }
}
