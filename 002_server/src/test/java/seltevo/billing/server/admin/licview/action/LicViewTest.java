/*
 * Checks that, with no licence installed, LicView returns an empty table.
 */
package seltevo.billing.server.admin.licview.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class LicViewTest extends ServerTestBase {

    @Test
    public void withoutALicenceNoModuleIsListed() throws Exception {
        Document doc = ok(call("admin.licview", "LicView"));
        // The table element exists but has no text and no module child.
        assertEquals("", text(doc, "/data/table"));
        assertNull(text(doc, "/data/table/module"));
    }
}
