/*
 * A panel with a combo box that supplies one report parameter: putParams puts the selected item's
 * object under paramName1. setData fills the combo from the rows that the given
 * ReportParams_Default returns for the sql string. The five-argument constructor lays out an
 * optional leading label, the combo and an optional trailing label in a single GridBag row. The
 * one-argument constructor only records the parameter name.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * комбик с заданными параметрами значений
 *
 */
public class RFCombo extends JPanel implements Params, SetData
{
    private String paramName1;
    /**
     * Stays null when the one-argument constructor is used, so setData's blank check skips
     * loading.
     */
    private String sql;

    private BGComboBox<ComboBoxItem> combo = new BGComboBox<ComboBoxItem>();

    /**
     * параметров много свой обработчик
     *
     * @param paramName1
     */
    public RFCombo(String paramName1)
    {
        this.paramName1 = paramName1;
    }

    /**
     * @param paramName1  параметр в репорте под которым пойдет выбранное занчение
     * @param desc        описание рамочки для контрола
     * @param textBefore
     * @param textAfter
     * @param sql         sql -  набор данных для названий значений
     */
    public RFCombo(String paramName1, String desc, String textBefore, String textAfter, String sql)
    {
        this.paramName1 = paramName1;
        this.sql = sql;

        setLayout(new GridBagLayout());
        if (desc != null)
            this.setBorder(new BGTitleBorder(" " + desc + " "));
        // Column counter: each component takes the next column. With both labels the layout is
        // label 0, combo 1, label 2. Without textBefore the combo starts at column 0.
        int i = 0;
        if (textBefore != null)
        {
            add(new JLabel(textBefore), new GridBagConstraints(i++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        }
        // Only the combo has weightx 1 and horizontal fill, so it takes any extra width while the
        // labels keep their preferred size.
        add(combo, new GridBagConstraints(i++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        if (textAfter != null)
        {
            add(new JLabel(textAfter), new GridBagConstraints(i++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        }
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        ComboBoxItem sel = (ComboBoxItem)combo.getSelectedItem();
        // With no selection the key is not written at all, so the map keeps whatever it already
        // held under that name.
        if (sel != null)
        {
            params.put(this.paramName1, sel.getObject());
        }
    }

    public BGComboBox<ComboBoxItem> getCombo()
    {
        return combo;
    }

    /**
     * формированиедомодели списка выркрытия комба
     *
     * @param d
     */
    @Override
    public void setData(ReportParams_Default d)
    {
        // A null or blank sql string leaves the combo model untouched.
        if (Utils.notBlankString(sql))
        {
            for (Element it : d.getItemElementsFromSql(sql))
            {
                // заполость модель
                ComboBoxItem item = new ComboBoxItem(it.getAttribute("id"), it.getAttribute("title"));
                // The cast requires the combo to hold a DefaultComboBoxModel; any other model type
                // throws ClassCastException here.
                DefaultComboBoxModel<ComboBoxItem> model = (DefaultComboBoxModel<ComboBoxItem>)combo.getModel();
                model.addElement(item);
            }
        }
    }

}
