/*
 * Address filter for reports with up to five labelled fields (city, area, quarter, street, house),
 * each shown only when the caller gives it a non-blank parameter name. setData loads the city list
 * from the address directory. Choosing a city reloads the street, area and quarter lists for that
 * city through three more directory requests. putParams writes the selected ids under the caller's
 * parameter names, using -1 for "any", and adds the house text only when some was typed. setData
 * must run before the city can change, since the fill methods send their requests through the
 * report it stores.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Поля адреса для отчетов
 */
public class RFAddress extends JPanel implements Params, SetData
{
    /**
     * Border text: null gives no border, an empty string gives a border without a title, and any
     * other text gives a border titled with it, padded by spaces.
     */
    private String title = null;

    private BGComboBox city = new BGComboBox();
    private BGComboBox area = new BGComboBox();
    private BGComboBox street = new BGComboBox();
    private BGComboBox quarter = new BGComboBox();
    private BGTextField house = new BGTextField();

    /**
     * These are keys into paramsMap, not report parameter names; the caller's names are the map
     * values.
     */
    public static final String CITY = "cityName";
    public static final String STREET = "streetName";
    public static final String AREA = "areaName";
    public static final String HOUSE = "houseName";
    public static final String QUARTER = "quarterName";

    private Map<String, String> paramsMap = new HashMap<String, String>();

    /**
     * Report panel used to send the directory requests; null until setData runs.
     */
    private ReportParams_Default report = null;

    /**
     * Example: new RFAddress("Адрес", "city", "street", "", "", "house") shows city, street and
     * house, and hides area and quarter because their names are blank.
     */
    public RFAddress(String title, String cityName, String streetName, String areaName, String quarterName, String houseName)
    {
        super();

        this.title = title;

        paramsMap.put(CITY, cityName);
        paramsMap.put(STREET, streetName);
        paramsMap.put(AREA, areaName);
        paramsMap.put(HOUSE, houseName);
        paramsMap.put(QUARTER, quarterName);

        initGUI();
    }

    private void initGUI()
    {
        this.setLayout(new GridBagLayout());

        if ("".equals(title))
            this.setBorder(new BGTitleBorder());
        else if (title != null)
            this.setBorder(new BGTitleBorder(" " + title + " "));

        // Rows are fixed (city 0, area 1, quarter 2, street 3, house 4), so the on-screen order
        // stays the same whatever subset is shown.
        if (Utils.notBlankString(paramsMap.get(CITY)))
        {
            add(new JLabel("Город"), new GridBagConstraints(
                                            0, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(0, 5, 5, 0), 0, 0));

            add(city, new GridBagConstraints(
                                            1, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 5, 5, 5), 0, 0));
        }

        if (Utils.notBlankString(paramsMap.get(AREA)))
        {
            add(new JLabel("Район"), new GridBagConstraints(
                    0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0), 0, 0));

            add(area, new GridBagConstraints(
                    1, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 5), 0, 0));
        }

        if (Utils.notBlankString(paramsMap.get(QUARTER)))
        {
            add(new JLabel("Квартал"), new GridBagConstraints(
                    0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0), 0, 0));

            add(quarter, new GridBagConstraints(
                    1, 2, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 5), 0, 0));
        }
        if (Utils.notBlankString(paramsMap.get(STREET)))
        {
            add(new JLabel("Улица"), new GridBagConstraints(
                    0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0), 0, 0));

            add(street, new GridBagConstraints(
                    1, 3, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 5), 0, 0));
        }

        if (Utils.notBlankString(paramsMap.get(HOUSE)))
        {
            add(new JLabel("Дом"), new GridBagConstraints(
                    0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0), 0, 0));

            add(house, new GridBagConstraints(
                    1, 4, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 5), 0, 0));
        }

        // The listener is attached even when the city field is hidden; each city change rebuilds
        // the three dependent lists, and each ends with "any" selected.
        city.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fillStreet();
                fillArea();
                fillQuarter();
            }
        });
    }

    public void putParams(Map<String, Object> params)
    {
        // Every id key starts at -1, so the report receives "any" for a list with no selection; a
        // selected item then overwrites it with its object.
        params.put(paramsMap.get(CITY), -1);
        params.put(paramsMap.get(STREET), -1);
        params.put(paramsMap.get(AREA), -1);
        params.put(paramsMap.get(QUARTER), -1);


        ComboBoxItem node = (ComboBoxItem)city.getSelectedItem();
        if (node != null)
            params.put(paramsMap.get(CITY), node.getObject());

        node = (ComboBoxItem)street.getSelectedItem();
        if (node != null)
            params.put(paramsMap.get(STREET), node.getObject());

        node = (ComboBoxItem)area.getSelectedItem();
        if (node != null)
            params.put(paramsMap.get(AREA), node.getObject());

        node = (ComboBoxItem)quarter.getSelectedItem();
        if (node != null)
             params.put(paramsMap.get(QUARTER), node.getObject());

        // The house key is written only for non-empty text, so, unlike the other fields, it is
        // absent when left blank.
        if (!Utils.isEmptyString(house.getText()))
            params.put(paramsMap.get(HOUSE), house.getText());
    }

    public void setData(ReportParams_Default d)
    {
        // Stored before fillCity because every directory request goes through this report.
        report = d;

        fillCity();
    }

    private void fillCity()
    {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("GetAddressDirectory");
        // Mode 5 asks the directory for cities; streets, areas and quarters use modes 7, 6 and 8
        // together with the city id.
        request.setAttribute("mode", 5);

        Document doc = report.getDocument(request);

        if (ClientUtils.checkStatus(doc))
        {
            ClientUtils.buildComboBox(city, XMLUtils.selectNode(doc, "/data/directory"), null);
        }

        // The "any" item with id -1 is put first and selected whether or not the request
        // succeeded, so the default city value is -1.
        DefaultComboBoxModel model = (DefaultComboBoxModel)city.getModel();
        ComboBoxItem comboBoxItem = new ComboBoxItem(-1,"Любой");
        model.insertElementAt(comboBoxItem, 0);
        model.setSelectedItem(comboBoxItem);
    }

    private void fillStreet()
    {
        // With no city selected, the street list keeps its current items and no request is sent.
        ComboBoxItem item = (ComboBoxItem)city.getSelectedItem();
        if (item == null)
            return;

        // The item's object is parsed as an int through its string form, so a non-numeric object
        // would throw NumberFormatException here.
        int cityId = Integer.valueOf(String.valueOf(item.getObject()));

        // For "any" (id -1) no request is made and the list holds only the "any" item.
        street.removeAllItems();
        if (cityId > 0)
        {
            Request request = new Request();
            request.setModule("admin");
            request.setAction("GetAddressDirectory");
            request.setAttribute("mode", 7);
            request.setAttribute("city", cityId);

            Document doc = report.getDocument(request);

            if (ClientUtils.checkStatus(doc))
            {
                ClientUtils.buildComboBox(street, XMLUtils.selectNode(doc, "/data/directory"), "");
            }
        }

        ComboBoxItem comboBoxItem = new ComboBoxItem(-1,"Любой");
        // Inserting "any" at index 0 after the server items and selecting it makes it the default.
        // Example: city 12 lists its streets below "any", while city -1 lists only "any".
        street.insertItemAt(comboBoxItem, 0);
        street.setSelectedIndex(0);
    }

    private void fillArea()
    {
        ComboBoxItem item = (ComboBoxItem)city.getSelectedItem();
        if (item == null)
            return;

        int cityId = Integer.valueOf(String.valueOf(item.getObject()));

        // The old items are cleared before the request, so the previous city's areas never remain,
        // even when the request fails.
        area.removeAllItems();
        if (cityId > 0)
        {
            Request request = new Request();
            request.setModule("admin");
            request.setAction("GetAddressDirectory");
            request.setAttribute("mode", 6);
            request.setAttribute("city", cityId);

            Document doc = report.getDocument(request);

            if (ClientUtils.checkStatus(doc))
            {
                ClientUtils.buildComboBox(area, XMLUtils.selectNode(doc, "/data/directory"), "");
            }
        }

        ComboBoxItem comboBoxItem = new ComboBoxItem(-1,"Любой");
        area.insertItemAt(comboBoxItem, 0);
        area.setSelectedIndex(0);
    }

    private void fillQuarter()
    {
        ComboBoxItem item = (ComboBoxItem)city.getSelectedItem();
        if (item == null)
            return;

        int cityId = Integer.valueOf(String.valueOf(item.getObject()));

        quarter.removeAllItems();
        // Quarters follow the same steps as streets and areas; only ids above zero trigger a
        // request, so -1 and 0 leave just "any".
        if (cityId > 0)
        {
            Request request = new Request();
            request.setModule("admin");
            request.setAction("GetAddressDirectory");
            request.setAttribute("mode", 8);
            request.setAttribute("city", cityId);

            Document doc = report.getDocument(request);

            if (ClientUtils.checkStatus(doc))
            {
                ClientUtils.buildComboBox(quarter, XMLUtils.selectNode(doc, "/data/directory"), "");
            }
        }

        ComboBoxItem comboBoxItem = new ComboBoxItem(-1,"Любой");
        quarter.insertItemAt(comboBoxItem, 0);
        quarter.setSelectedIndex(0);
    }
}
