/*
 * Fills the inherited device tree from the inet module's DeviceList reply. loadDevices sends the
 * request for the context's module id, and toDevices turns the nested device elements under
 * /data/devices into Device beans with child lists, recursing once per level. A reply whose status
 * is not "ok" gives an empty list, after checkStatus has shown its text.
 */
package ru.seltevo.bgbilling.modules.inet.api.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.systems.inventory.resource.client.device.DevicePanel;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * The devices of the inet module of the context (inet/DeviceList).
 */
public class InetDevicePanel extends DevicePanel<Device<DeviceType, Device<?, ?>>, DeviceType>
{
    /**
     * mode and listener are the host's; this panel only shows and returns the devices.
     */
    public InetDevicePanel(ClientContext context, int mode, ActionListener listener)
    {
        // The mode and listener arguments are not kept; only the context reaches the superclass.
        super(context);
    }

    @Override
    protected List<Device<DeviceType, Device<?, ?>>> loadDevices()
    {
        Request request = new Request();
        request.setModule("inet");
        request.setAction("DeviceList");
        request.setModuleId(getContext().getModuleId());
        Document doc = TransferManager.getDocument(request);
        // On a failed reply the dialog has already been shown, and the empty list leaves the
        // refreshed tree with only its root.
        return ClientUtils.checkStatus(doc) ? toDevices(XMLUtils.selectNode(doc, "/data/devices"))
            : new ArrayList<Device<DeviceType, Device<?, ?>>>();
    }

    private static List<Device<DeviceType, Device<?, ?>>> toDevices(Node node)
    {
        List<Device<DeviceType, Device<?, ?>>> result = new ArrayList<Device<DeviceType, Device<?, ?>>>();
        for (Element e : XMLUtils.selectElements(node, "device"))
        {
            Device<DeviceType, Device<?, ?>> device = new Device<DeviceType, Device<?, ?>>();
            // An empty or non-numeric id throws NumberFormatException out of loadDevices, which
            // the refresh action catches and shows in its error dialog.
            device.setId(Integer.parseInt(e.getAttribute("id")));
            device.setTitle(e.getAttribute("title"));
            // A device element with two nested device elements becomes one bean with a two-element
            // child list; a leaf gets no setChildren call.
            if (!XMLUtils.selectElements(e, "device").isEmpty())
            {
                device.setChildren(new ArrayList<Device<?, ?>>(toDevices(e)));
            }
            result.add(device);
        }
        return result;
    }
}
