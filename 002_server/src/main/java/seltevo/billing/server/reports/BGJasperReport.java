package seltevo.billing.server.reports;

import seltevo.billing.server.admin.reports.BGReportTemplate;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseStaticText;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.Rotation;

import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;

public abstract class BGJasperReport extends BGReport {

    protected String _query;

    public BGJasperReport() {
        this.contentType = "jasper";
    }

    /**
     * Возвращает список полей отчета (статические тексты заголовка шаблона).
     */
    public List<String> getFields() {
        List<String> result = new ArrayList<String>();
        JasperReport report = getJasperReport(this.id);
        if (report != null) {
            for (Object child : report.getTitle().getChildren()) {
                if (child instanceof JRBaseStaticText) {
                    JRBaseStaticText text = (JRBaseStaticText) child;
                    result.add(text.getText());
                }
            }
        }
        return result;
    }

    public JasperReport getJasperReport(String templName) {

        // With a config class the template is taken from dynamic code storage, otherwise from
        // reports/<name>.jrxml relative to the working directory.
        File file = null;
        if (this.cfg_clazz != null)
            file = DynamicCodeDao.getClassFile(cfg_clazz.getResourcePackageName() + "." + templName + ":jrxml");
        else
            file = new File("reports/" + templName + ".jrxml");

        return BGReportTemplate.getJasperReport(file.toURI());
    }

    /**
     * Создает диаграмму по полученным данным и возвращает Image
     *
     * @param data   массив с данными
     * @param title  заголовок диаграммы
     * @param key    не используется
     * @param width  ширина диаграммы
     * @param height высота диаграммы
     * @return Image
     */
    protected Image createPieChart(PieDataset data, String title, String key, int width, int height) {
        JFreeChart chart = ChartFactory.createPieChart3D(title, data, true, true, false);

        PiePlot3D plot = (PiePlot3D) chart.getPlot();

        plot.setStartAngle(290);
        plot.setDirection(Rotation.CLOCKWISE);
        plot.setForegroundAlpha(0.5f);

        plot.setNoDataMessage("Нет данных");

        // Создание и возврат Image
        ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
        // A render failure only prints the trace and leaves the bytes empty, so an unusable image
        // is returned rather than an exception.
        try {
            ChartUtilities.writeChartAsPNG(imgBytes, chart, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (new ImageIcon(imgBytes.toByteArray())).getImage();
    }

    protected Image createVarWidthAreaChart(CategoryDataset data, String xLabel, String yLabel, String title, int height) {
        // ширина растет с числом категорий, но не больше 1200
        int width = 700 + (7 * (data.getColumnCount() - 24));
        if (width > 1200) width = 1200;
        return createAreaChart(data, xLabel, yLabel, title, width, height);
    }

    /**
     * Создает диаграмму по полученным данным и возвращает Image
     *
     * @param data   массив с данными
     * @param xLabel надпись у оси абсцисс
     * @param yLabel надпись у оси ординат
     * @param title  заголовок диаграммы
     * @param width  ширина диаграммы
     * @param height высота диаграммы
     * @return Image
     */
    protected Image createAreaChart(CategoryDataset data, String xLabel, String yLabel, String title, int width, int height) {

        // Создание диаграммы
        JFreeChart chart = ChartFactory.createAreaChart(title, xLabel, yLabel, data, PlotOrientation.VERTICAL, true, true, true);

        // Кастомизация графика

        CategoryPlot plot = (CategoryPlot) chart.getPlot();

        plot.setForegroundAlpha(0.5f);

        plot.setNoDataMessage("Нет данных");

        CategoryAxis domainAxis = plot.getDomainAxis();
        // Labels are tilted 45 degrees and may use the full category width, so dense axes stay
        // readable.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        domainAxis.setMaximumCategoryLabelWidthRatio(1f);

        // Создание и возврат результата в виде Image
        ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
        try {
            ChartUtilities.writeChartAsPNG(imgBytes, chart, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (new ImageIcon(imgBytes.toByteArray())).getImage();
    }

    /**
     * Resolves the template by name and fills it; the engine writes the filled report object to
     * os.
     */
    protected final void fillReportToStream(String templName, OutputStream os, Map<?, ?> params, JRDataSource ds) throws JRException {
        JasperReport report = getJasperReport(templName);
        fillReportToStream(report, os, params, ds);
    }

    protected final void fillReportToStream(JasperReport report, OutputStream os, Map<?, ?> params, JRDataSource ds) throws JRException {
        JasperFillManager.fillReportToStream(report, os, (Map<String, Object>) params, ds);
    }
}
