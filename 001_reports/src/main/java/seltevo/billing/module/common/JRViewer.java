package seltevo.billing.module.common;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewerPanel;
import net.sf.jasperreports.view.JRHyperlinkListener;

/**
 * JasperReports' Swing viewer, whose report can be replaced and whose hyperlinks go to the listeners added.
 */
public class JRViewer extends net.sf.jasperreports.swing.JRViewer
{
    /**
     * Left without an initializer. If the superclass constructor calls createViewerPanel, an
     * initializer would reset this field after it.
     */
    private JRViewerPanel viewerPanel;

    public JRViewer(JasperPrint print)
    {
        super(print);
    }

    @Override
    protected JRViewerPanel createViewerPanel()
    {
        viewerPanel = super.createViewerPanel();
        return viewerPanel;
    }

    public void addHyperlinkListener(JRHyperlinkListener listener)
    {
        // Listeners go on the panel made by createViewerPanel.
        viewerPanel.addHyperlinkListener(listener);
    }

    public JRViewerPanel getViewerPanel()
    {
        return viewerPanel;
    }

    public void setReport(JasperPrint print)
    {
        viewerContext.loadReport(print);
        // loading fires no page refresh: draw the page and enable the toolbar, as the first zoom does
        viewerContext.refreshPage();
    }
}
