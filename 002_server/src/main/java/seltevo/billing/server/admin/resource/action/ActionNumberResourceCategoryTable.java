/*
 * Writes the number resource category tree of module mid under rootNode. getCategoryTree supplies
 * the top-level categories, and each one is passed to addSubcategories with rootNode as its
 * parent.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceCategoryTable extends ActionBase {
    
    public void doAction() throws SQLException, BGException {

        // The module check comes first, so an invalid mid throws before any database access.
        if(mid <= 0) {
            throw new BGIllegalArgumentException();
        }
        
        NumberResourceCategoryManager numberCategoryManager = new NumberResourceCategoryManager(con, mid);
        
        List<NumberResourceCategory> topLevelList = numberCategoryManager.getCategoryTree();
        
        for(NumberResourceCategory category : topLevelList) {
            addSubcategories(category, rootNode);
        }
	}
}
