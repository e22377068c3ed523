/*
 * Saves an IP resource category built from request parameters: id, parent_id, title and comment.
 * It passes the category to IPResourceCategoryManager.updateCategory.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Добавление/Обновление категории
 */
public class ActionIPResourceCategoryUpdate
    extends ActionBase
{

    public void doAction()
            throws SQLException, BGException
    {
        // The -1 default makes a missing id fail the check below, while 0 is accepted.
        int id = getIntParameter("id", -1);
        int parentId = getIntParameter("parent_id", 0);
        String title = getParameter("title");
        // Title may be null when absent, while comment defaults to "".
        String comment = getParameter("comment", "");
        // Unlike the other actions here, this check accepts mid 0.
        if (id >= 0 && mid >= 0)
        {
            IPResourceCategory category = new IPResourceCategory();
            category.setId(id);
            category.setParentId(parentId);
            category.setTitle(title);
            category.setComment(comment);
            new IPResourceCategoryManager(con, mid).updateCategory(category);
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

}
