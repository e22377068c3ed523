/*
 * Deletes number resources by an id string, but only when NumberResourceUseManager reports they
 * were never used. Any recorded use makes the action throw a message telling the user to delete
 * the uses first. The id goes as text to both managers without parsing.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionNumberResourceDelete extends ActionBase {
    
    public void doAction() throws SQLException, BGException {
        String id = getParameter("id");
        
        if(!Utils.isBlankString(id) && mid > 0) {
            NumberResourceUseManager numberResourceUseManager = new NumberResourceUseManager(con, mid);
            
            boolean wasUsed = numberResourceUseManager.wasResourceUsed(id);
            
            if(wasUsed) {
                throw new BGMessageException("Ресурс был использован, можно удалить только после удаления использований");
            }

            // The resource manager is created only after the use check passed, so a used resource
            // is never touched.
            NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
            
            resourceManager.deleteResource(id);
        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
