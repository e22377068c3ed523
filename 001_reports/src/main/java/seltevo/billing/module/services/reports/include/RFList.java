/*
 * A panel wrapping a list-select control whose entries come from rows returned for the sql string.
 * The constructor installs an empty DefaultListModel. setData appends one ListItem per row, built
 * from the row's title and carrying its id as an "id" attribute. putParams puts the list's values,
 * converted to a String, under paramName1. getList lets callers adjust the inner control.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class RFList extends JPanel implements Params, SetData
{
    private String paramName1;
    private String sql;

    private BGControlPanelListSelect list = null;

    /**
     * @param paramName1  параметр в репорте под которым пойдет выбранное занчение
     * @param desc        описание рамочки для контрола
     * @param sql         sql -  набор данных для названий значений
     */
    public RFList(String paramName1, String desc, String sql)
    {
        list = new BGControlPanelListSelect();

        this.paramName1 = paramName1;
        this.sql = sql;

        list.setBorder(new BGTitleBorder(desc));
        setLayout(new GridBagLayout());
        add(list, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // Must run in the constructor: setData casts the list model to DefaultListModel, and this
        // call is what installs one.
        initList();

    }

    /**
     * Installs a fresh, empty model, so any earlier entries are dropped.
     */
    private void initList()
    {
        DefaultListModel<ListItem> model = new DefaultListModel<ListItem>();
        list.getList().setModel(model);
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        // String.valueOf ensures the map always receives a String.
        params.put(this.paramName1, String.valueOf(list.getListValues()));
    }

    /**
     * заполнение модели списка из sql
     *
     * @param d
     */
    @Override
    public void setData(ReportParams_Default d)
    {

        // A null or blank sql string leaves the list empty.
        if (Utils.notBlankString(sql))
        {

            for (Element it : d.getItemElementsFromSql(sql))
            {
                // заполость модель
                final ListItem li = new ListItem(it.getAttribute("title"), false);
                li.setAttribute("id", it.getAttribute("id"));

                // The model is fetched from the list on each row. It is the instance installed by
                // initList unless a caller has replaced it through getList.
                DefaultListModel<ListItem> model = (DefaultListModel<ListItem>)list.getList().getModel();
                model.addElement(li);
            }
        }
    }

    /**
     * получить доступ к списку
     * для установки какихто настроечных параметров
     *
     * @return
     */
    public BGControlPanelListSelect getList()
    {
        return list;
    }
}
