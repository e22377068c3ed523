/*
 * Deletes an IP resource by id, but only when IPNResourceManager reports that the resource was
 * never used. Otherwise it fails with a message and removes nothing.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Удаление IP-ресурсов
 */
public class ActionIPResourceDelete
    extends ActionBase
{

    public void doAction()
            throws SQLException, BGException
    {
        // получим идентификатор удаляемого ресурса
        String id = getParameter("id");
        // The id stays a string and is passed on unparsed; null or blank ids are rejected.
        if (!Utils.isBlankString(id) && mid > 0)
        {
            // Проверим, был ли когда-либо использован удаляемый ресурс
            boolean wasUsed = new IPNResourceManager(con, mid).wasResourceUsed(id);
            if (wasUsed)
                throw new BGMessageException("Ресурс был использован, можно удалить только после удаления использований");
            else
            {
                // иначе просто удаляем ресурс (НЕ удаляя использования)
                new IPNResourceManager(con, mid).deleteResource(id);
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
