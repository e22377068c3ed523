package seltevo.billing.module.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call of the server's executer: module, action, the module id (sent as "mid") and the action's own
 * parameters.
 */
public class Request
{
    private String module;
    private String action;
    private Integer moduleId;
    /**
     * Insertion order is kept, so parameters are sent in the order they were first set. Setting a
     * name again replaces the value in place.
     */
    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public void setModule(String module)
    {
        this.module = module;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public void setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
    }

    /**
     * A null value is not sent.
     */
    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    /**
     * The form fields of the call; "mid" comes from setModuleId unless an attribute of that name is set.
     */
    public Map<String, String> getParameters()
    {
        // A new map on each call, so callers may add to it (TransferData adds user and pswd)
        // without changing the request.
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Put even when null; TransferData leaves null values out of the body.
        result.put("module", module);
        result.put("action", action);
        if (moduleId != null)
        {
            // Put before the attributes, so an attribute named "mid" overwrites it.
            result.put("mid", String.valueOf(moduleId));
        }
        for (Map.Entry<String, Object> e : attributes.entrySet())
        {
            // A null value stays in the map but is never sent.
            if (e.getValue() != null)
            {
                result.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return result;
    }

    public void clear()
    {
        module = null;
        action = null;
        moduleId = null;
        attributes.clear();
    }
}
