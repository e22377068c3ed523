/*
 * Copies the raw XML action description of a named module from the actions directory straight into
 * the response output stream, bypassing the XML response tree.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetModuleActions extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        String module = getParameter("name");

        if (module == null) {
            throw new BGIllegalArgumentException();
        }

        try {
            File baseDir = new File("actions");
            File file = new File(baseDir, module + ".xml");
            String basePath = baseDir.getCanonicalPath() + File.separator;
        
            // The canonical path must start with the canonical actions directory plus a separator,
            // so a name such as ../x that resolves outside it is skipped; for the name billing the
            // file read is actions/billing.xml, relative to the working directory.
            if (file.getCanonicalPath().startsWith(basePath) && file.exists() && file.canRead()) {
                FileInputStream fis = new FileInputStream(file);

                try {
                    getResponseOut().write(Utils.readByBlock(fis));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                fis.close();
            }
        }
        catch (Exception e) {}
    }

}
