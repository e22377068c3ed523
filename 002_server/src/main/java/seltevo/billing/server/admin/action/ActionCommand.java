package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Utils;

/**
 * Passes one text value per user from a put request to a later get request through a static map
 * shared by all requests. Get removes the value, so each put is delivered at most once. A second
 * put before a get overwrites the first, and blank values are ignored.
 */
public class ActionCommand extends ActionBase 
{
    private static Map<Integer, String> commandMap = new ConcurrentHashMap<>();
    
    @Override
    public void doAction() throws Exception 
    {
        String command = getParameter("command");
        if ("put".equals(command)) {
            String value = getParameter("value");
            if (Utils.notBlankString(value))
                commandMap.put(userID, value);
        } else if ("get".equals(command)) {
            String value = commandMap.remove(userID);
            if (value != null)
                rootNode.setAttribute("value", value);
        }
    }
}
