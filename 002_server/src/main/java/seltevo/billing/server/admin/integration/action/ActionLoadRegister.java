/*
 * Loads an uploaded register file through a chosen load pattern. It decodes the Base64 "file"
 * parameter and bundles the bytes with the date and title into load data. The pattern then builds
 * the register, and the new register's id is returned as an attribute of the response root.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterLoadData;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.Base64;

public class ActionLoadRegister
    extends ActionBase
{
    public void doAction() throws SQLException, BGException {
        // Only the text before the first ":" is parsed, so "7:enc" from the pattern list gives 7.
        // An empty or non-numeric value gives -1.
        int patternId = Utils.parseInt(getParameter("pattern_id", "").split(":")[0], -1);
        RegisterLoadPattern pattern = getPaymentLoadPatternById(patternId);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Base64.decode(new ByteArrayInputStream(getParameter("file").getBytes()), bos);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A decoding failure is logged with its stack trace and rethrown as a BGException that
            // carries only the message.
            throw new BGException(e.getMessage());
        }

        RegisterLoadData data = new RegisterLoadData();
        data.date = getDateParameter("date");
        data.title = getParameter("title", "");
        data.file = bos.toByteArray();
        bos = null;

        // A missing pattern or date ends in an illegal-argument error before anything is loaded.
        if (pattern != null && data.file != null && data.date != null) {
            Register register = pattern.loadRegister(con, data);
            rootNode.setAttribute("id", String.valueOf(register.getId()));
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
