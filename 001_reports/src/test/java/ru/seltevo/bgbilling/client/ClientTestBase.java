package ru.seltevo.bgbilling.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.ServerTestBase;

/**
 * Client tests: the real server, the client logged in as admin, and every message dialog closed as it opens
 * (its text kept in {@link #dialogs}); a file dialog is handed to {@link #fileChooser}.
 */
public abstract class ClientTestBase extends ServerTestBase {
    /**
     * Dialog texts are appended from the event thread and read from the test thread, so the list
     * is synchronized.
     */
    protected static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
    protected static volatile Consumer<JFileChooser> fileChooser;
    /** gets any other dialog */
    protected static volatile Consumer<JDialog> dialogHandler;
    /**
     * Set once per JVM, so the listener is added only once even though each test class runs login
     * again.
     */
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
                // The listener runs on the event thread and acts only when a dialog first opens.
                if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
                    JDialog dialog = (JDialog) e.getSource();
                    JOptionPane pane = find(dialog, JOptionPane.class);
                    JFileChooser chooser = find(dialog, JFileChooser.class);
                    if (pane != null) {
                        dialogs.add(String.valueOf(pane.getMessage()));
                        // Disposed in a later event, after the opening event is done; this lets a
                        // modal show call return.
                        SwingUtilities.invokeLater(dialog::dispose);
                    } else if (chooser != null && fileChooser != null) {
                        SwingUtilities.invokeLater(() -> fileChooser.accept(chooser));
                    } else if (chooser == null && dialogHandler != null) {
                        SwingUtilities.invokeLater(() -> {
                            try {
                                dialogHandler.accept(dialog);
                            } catch (Throwable t) {
                                // A failing handler is recorded as a dialog text, so a test's
                                // empty-dialogs check fails. Disposing the dialog keeps a modal
                                // show from blocking.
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
        // Exceptions are rethrown as they are. An Error such as a failed assertion leaves
        // invokeAndWait wrapped in InvocationTargetException.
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

    /** a new contract group on the first free id (groups are bits of a mask, so ids are not generated) */
    protected static int group(String title, int enable) throws Exception {
        // The -1 row lets id 0 be a candidate. For ids 0, 1 and 3 the candidates are 0, 2 and 4,
        // of which 2 and 4 are free, so 2 is returned. An empty table gives 0.
        int id = Integer.parseInt(select("SELECT MIN(id + 1) FROM (SELECT -1 AS id UNION SELECT id FROM contract_group) t"
            + " WHERE id + 1 NOT IN (SELECT id FROM contract_group)"));
        sql("INSERT INTO contract_group (id, title, enable) VALUES (?, ?, ?)", id, title, enable);
        return id;
    }

    /** the value of a private field */
    protected static Object get(Object object, String field) throws Exception {
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(object);
    }

    /** the texts of the dialogs shown since the last call */
    protected static List<String> takeDialogs() {
        // Locks the list, as its own methods do, so no text is added between the copy and the
        // clear.
        synchronized (dialogs) {
            List<String> result = new ArrayList<String>(dialogs);
            dialogs.clear();
            return result;
        }
    }

    public static <T> T find(Component root, Class<T> type) {
        return find(root, type, c -> true);
    }

    /** the first component of that type the test accepts, searched depth first */
    public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        // The root itself is tried first. The result is null when nothing matches.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T result = find(child, type, test);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
