/*
 * JasperReports scriptlet that keeps the default behaviour but prints to standard output when
 * created and on every variable update.
 */
package seltevo.billing.server.reports;

import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;
import net.sf.jasperreports.engine.fill.JRFillGroup;

public class BGScriptlet extends JRDefaultScriptlet {

    public BGScriptlet() {
        System.out.println("constructor");
    }

    @Override
    public void setData(Map fieldMap, Map variableMap, Map crossTabMap, JRFillGroup[] groups) {
        // Only delegates, so the superclass's field, variable and group maps stay in place.
        super.setData(fieldMap, variableMap, crossTabMap, groups);
    }

    @Override
    public void setVariableValue(String variableName, Object variableValue) throws JRScriptletException {
        System.out.println("set var");
        super.setVariableValue(variableName, variableValue);
    }

}
