/*
 * Shows a reply sent as text in a read-only, scrollable area in a monospaced font; showReport
 * replaces the whole text, and getText returns what is shown.
 */
package seltevo.billing.module.services.reports;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a report sent as plain text, such as the server's error of a report that failed.
 */
public class TextReportPanel extends JPanel
{
    private final JTextArea text = new JTextArea();

    public TextReportPanel(BGReportsPanel parent)
    {
        setLayout(new BorderLayout());
        text.setEditable(false);
        // Monospaced, so that columns laid out with spaces stay aligned.
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public void showReport(InputStream input) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Reads the stream to its end and decodes it as UTF-8; the stream is not closed here, so
        // the caller must close it.
        input.transferTo(data);
        text.setText(new String(data.toByteArray(), StandardCharsets.UTF_8));
        // Moves the caret, and with it the view, back to the start of the text.
        text.setCaretPosition(0);
    }

    public String getText()
    {
        return text.getText();
    }
}
