/*
 * Lists free number resources of a category on a date as items under a new list element. The
 * optional from_number and to_number bounds are passed to NumberResourceManager unparsed. The
 * request needs mid > 0 and a date, and category_id must be 0 or more, with 0 when it is absent.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список свободных номерных ресурсов
 */
public class ActionFreeNumberResourceList
		extends ActionBase
{
	public void doAction()
			throws SQLException, BGException
	{
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
		int categoryId = getIntParameter("category_id", 0);

		// A missing date or a negative category id is rejected before any query runs.
		if (mid > 0 && date != null && categoryId >= 0)
		{

			// Created before the query, so no free numbers still yields an empty list element.
			Element list = createElement(rootNode, "list");

			for (NumberResource res : new NumberResourceManager(con, mid).getFreeNumberList(categoryId, date,
																																											fromNumber, toNumber, false))
			{
				// Each number is used as both item values.
				addListItem(list, res.getNumber(), res.getNumber());
			}
		}
		else
		{
			throw new BGIllegalArgumentException();
		}
	}
}
