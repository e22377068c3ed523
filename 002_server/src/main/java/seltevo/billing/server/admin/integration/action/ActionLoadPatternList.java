/*
 * Writes one item per available load pattern into a "list" element of the response.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionLoadPatternList
    extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element list = createElement(rootNode, "list");
        
        // Each item id is the pattern id followed by ":enc", so pattern 7 becomes "7:enc".
        // ActionLoadRegister splits on ":" to get 7 back.
        for (RegisterLoadPattern pattern : getLoadPatterns())
            addListItem(list, pattern.getId()+":enc", pattern.getTitle());
    }
}
