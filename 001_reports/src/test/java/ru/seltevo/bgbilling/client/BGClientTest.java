/*
 * Checks login through BGClient: a wrong password is refused with an authorization error dialog,
 * and a correct one opens the main frame, with the reports tab of module 1 first and without any
 * dialog.
 */
package ru.seltevo.bgbilling.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import seltevo.billing.module.services.reports.BGReportsPanel;

public class BGClientTest extends ClientTestBase {
    @Test
    public void loginOpensReportsTabWrongPasswordRefused() throws Exception {
        takeDialogs();
        // start runs on the event thread through edt and must return false for the wrong password.
        edt(() -> assertFalse(BGClient.start(url, "admin", "wrong", -1)));
        assertTrue(takeDialogs().get(0).startsWith("Ошибка авторизации"));

        BGClient.main(new String[]{url, "admin", "admin"});
        assertEquals(Collections.emptyList(), takeDialogs());
        assertTrue(BGClient.getFrame().isVisible());
        assertEquals("Отчёты", BGClient.getTabs().getTitleAt(0));
        BGReportsPanel panel = (BGReportsPanel) BGClient.getTabs().getComponentAt(0);
        assertEquals(1, panel.getModuleId());
    }
}
