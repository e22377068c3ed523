/*
 * Returns one IP resource category by id as a category element with id and title attributes and a
 * comment child. IPResourceCategoryManager loads the category.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение категории IP-ресурсов по идентификатору
 */
public class ActionIPResourceCategoryGet
        extends ActionBase
{
    public void doAction()
            throws SQLException, BGException
    {
        // получим идентификатор
        int id = getIntParameter("id", 0);

        // Both mid and id must be positive; a missing id defaults to 0 and is rejected.
        if (mid > 0 && id > 0)
        {
        	// Получение категории из БД
            IPResourceCategory category = new IPResourceCategoryManager(con, mid).getCategory(id);
            // An unknown id is not an error: the reply simply has no category element.
            if (category != null)
	        {
	            // сформируем XML для вывода категории
	            Element categoryEl = createElement(rootNode, "category");
	            // добавим идентификатор
	            categoryEl.setAttribute("id", String.valueOf(category.getId()));
	            // добавим наименование
	            categoryEl.setAttribute("title", category.getTitle());
                // добавим примечание
	            Element commentEl = createElement(categoryEl, "comment");
                // The comment text is written through stringToLines into the comment element.
                stringToLines( commentEl, category.getComment());
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

}
