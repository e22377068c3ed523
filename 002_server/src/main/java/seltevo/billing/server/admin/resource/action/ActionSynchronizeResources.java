/*
 * Resynchronizes resource use for module mid by looking the module up in ModuleCache and building
 * the matching ResourceManager from the module's name. An unknown module id throws
 * BGIllegalArgumentException. Otherwise syncResourceUse does the work, and nothing is added to the
 * response.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ResourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

public class ActionSynchronizeResources extends ActionBase{
    
    public void doAction() throws SQLException, BGException {
        BGModule module = ModuleCache.getInstance().getModule(mid);
        if(module==null) {
            throw new BGIllegalArgumentException();
        }

        // The module name, not the id, decides which ResourceManager is created.
        ResourceManager manager = ResourceManager.newResourceManager(module.getName(), con, mid);
        
        manager.syncResourceUse();
	}
}
