/*
 * Loads one number resource category by id. When it exists, adds a category element with id and
 * title attributes to rootNode, plus a nested comment element whose text stringToLines splits into
 * lines. A missing category leaves rootNode unchanged without error, while a non-positive id or
 * module id throws BGIllegalArgumentException.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceCategoryGet extends ActionBase{
    
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", 0);
        
        if(mid > 0 && id>0) {
            NumberResourceCategoryManager numberCategoryManager = new NumberResourceCategoryManager(con, mid);
            
            NumberResourceCategory category = numberCategoryManager.getCategory(id);
            
            if(category!=null) {
                Element categoryEl = createElement(rootNode, "category");
                categoryEl.setAttribute("id", String.valueOf(category.getId()));
                categoryEl.setAttribute("title", category.getTitle());
                
                Element commentEl = createElement(categoryEl, "comment");
                stringToLines(commentEl, category.getComment());
            }
        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
