/*
 * Saves a number resource category built from request parameters through
 * NumberResourceCategoryManager.updateCategory. id defaults to -1, so a missing id is rejected,
 * while id 0 passes and is handed on as is. parent_id defaults to 0 and comment to an empty
 * string, and title is passed exactly as read.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceCategoryUpdate extends ActionBase {
    
    public void doAction() throws SQLException, BGException {
        
        int id = getIntParameter("id", -1);
        int parentId = getIntParameter("parent_id", 0);
        
        String title = getParameter("title");
        String comment = getParameter("comment", "");
        
        // Both id and mid pass this check at 0; only negative values throw.
        if(id >= 0 && mid >= 0) {
            NumberResourceCategory numberCategory = new NumberResourceCategory();
            numberCategory.setId(id);
            numberCategory.setParentId(parentId);
            numberCategory.setTitle(title);
            numberCategory.setComment(comment);
            
            NumberResourceCategoryManager numberCategoryManager = new NumberResourceCategoryManager(con, mid);
            
            numberCategoryManager.updateCategory(numberCategory);
        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
