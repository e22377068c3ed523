/*
 * Outputs every IP resource category of the module as a tree under rootNode. The manager returns
 * only the top-level categories, and addSubcategories writes each one with its descendants.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список категорий IP-ресурсов
 */
public class ActionIPResourceCategoryTable
    extends ActionBase
{
    public void doAction()
            throws SQLException, BGException
    {
        // Any mid that is not positive is rejected without querying.
        if (mid > 0)
        {
            // Получение дерева категорий из БД
            List<IPResourceCategory> topLevelList = new IPResourceCategoryManager(con, mid).getCategoryTree();
            // сформируем список категорий
            for (IPResourceCategory category : topLevelList)
            {
                // Each top-level category is attached straight to rootNode, and its children are
                // added beneath it.
                addSubcategories(category, rootNode);
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
