package ru.seltevo.bgbilling.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.ServerTestBase;

/**
 * Client tests: the real server, the client logged in as admin, and every message dialog closed as it opens
 * (its text kept in {@link #dialogs}); a file dialog is handed to {@link #fileChooser}.
 */
public abstract class ClientTestBase extends ServerTestBase {
    protected static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
    protected static volatile Consumer<JFileChooser> fileChooser;
    /** gets any other dialog */
    protected static volatile Consumer<JDialog> dialogHandler;
    private static boolean watching;

    public interface Job {
        void run() throws Exception;
    }

    @BeforeClass
    public static void login() {
        TransferManager.setServer(url, "admin", "admin");
        if (!watching) {
            watching = true;
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
                    JDialog dialog = (JDialog) e.getSource();
                    JOptionPane pane = find(dialog, JOptionPane.class);
                    JFileChooser chooser = find(dialog, JFileChooser.class);
                    if (pane != null) {
                        dialogs.add(String.valueOf(pane.getMessage()));
                        SwingUtilities.invokeLater(dialog::dispose);
                    } else if (chooser != null && fileChooser != null) {
                        SwingUtilities.invokeLater(() -> fileChooser.accept(chooser));
                    } else if (chooser == null && dialogHandler != null) {
                        SwingUtilities.invokeLater(() -> {
                            try {
                                dialogHandler.accept(dialog);
                            } catch (Throwable t) {
                                dialogs.add("dialog handler: " + t);
                                dialog.dispose();
                            }
                        });
                    }
                }
            }, AWTEvent.WINDOW_EVENT_MASK);
        }
    }

    /** runs the job on the event thread and waits for it */
    protected static void edt(Job job) throws Exception {
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
    }

    /** runs the statement on the test database; the generated id of an insert, else 0 */
    protected static int sql(String query, Object... params) throws Exception {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** the first column of the first row of the query, null when there is none */
    protected static String value(String query, Object... params) throws Exception {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** the texts of the dialogs shown since the last call */
    protected static List<String> takeDialogs() {
        synchronized (dialogs) {
            List<String> result = new ArrayList<String>(dialogs);
            dialogs.clear();
            return result;
        }
    }

    public static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T result = find(child, type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
