/*
 * A panel with a button that opens the device selection dialog for the stored mid value and shows
 * the returned devices in a list-select panel. putParams sends that list's values under
 * paramName1. The components are created in jbInit, not in the constructors, so both fields stay
 * null until jbInit has run, and putParams depends on that. setData has nothing to load, because
 * the list is filled only from the dialog.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.ReportParams_Default;
import seltevo.billing.module.services.reports.inet.DeviceSelectDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;

import ru.seltevo.bgbilling.client.common.BGUPanel;

public class RFInetDevices extends BGUPanel implements Params, SetData
{
    private JButton selectDevicesButton;
    private BGControlPanelListSelect selectedDeviceListPanel;
    private String paramName1;
    int mid;
    String description;

    public RFInetDevices(String paramName1, String desc, int mid)
    {
        this.paramName1 = paramName1;
        this.mid = mid;
        description = desc;
    }

    /**
     * Delegates with the parameter name "devices".
     */
    public RFInetDevices(String desc, int mid)
    {
        this("devices", desc, mid);
    }

    protected void jbInit() throws Exception
    {
        //Создание и наполнение контейнера
        setLayout(new GridBagLayout());
        selectDevicesButton = new JButton("Выбрать устройства");
        selectedDeviceListPanel = new BGControlPanelListSelect();
        // The border title comes from the desc value that the constructor stored in description.
        setBorder(new BGTitleBorder(" " + description + " "));

        // The button in row 0 has zero weight. The list in row 1 has weight 1 in both directions,
        // so it takes all the extra space.
        add(selectDevicesButton, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(selectedDeviceListPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        //Обработчики
        selectDevicesButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Each click replaces the whole list model with the one the dialog returns, so a
                // new choice does not add to the previous one.
                DefaultListModel<ListItem> deviceListModel = DeviceSelectDialog.showDeviceDialog(mid);
                selectedDeviceListPanel.getList().setModel(deviceListModel);
            }
        });
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, selectedDeviceListPanel.getListValues());
    }

    @Override
    public void setData(ReportParams_Default d)
    {

    }
}
