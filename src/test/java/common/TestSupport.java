package common;

import ehp.EhpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helpers: the EHP stand-in on the port the settings name, a user who answers every option
 * pane (and notes what it said), and field access into the panels.
 */
public class TestSupport {
    /** What the option panes said, in order. */
    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    /** How the next option panes are answered. */
    public static volatile int answer = JOptionPane.OK_OPTION;

    static {
        Thread t = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w instanceof JDialog && w.isVisible() ? find(w, JOptionPane.class) : null;
                    // Answered on the event thread once the dialog's show() waits in its event loop.
                    if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && modalLoopWaits()) {
                        shown.add(String.valueOf(pane.getMessage()));
                        int a = answer;
                        try {
                            SwingUtilities.invokeAndWait(() -> pane.setValue(a));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                sleep(50);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static EhpServer startServer(File data) throws Exception {
        return new EhpServer(8089, data, new File("target/ehp.jar"));
    }

    public static File tempDir() throws Exception {
        return Files.createTempDirectory("ehp-test").toFile();
    }

    public static File write(File f, String text) throws Exception {
        f.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Empties the folder, making it if needed. */
    public static File clean(String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        return dir;
    }

    public static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return field(c.getSuperclass(), name);
        }
    }

    public static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(50);
        }
    }

    /** The first visible window of that class, waiting for it. */
    public static <T extends Window> T window(Class<T> cls, long millis) {
        List<T> found = new ArrayList<T>();
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (cls.isInstance(w) && w.isVisible()) {
                    found.add(cls.cast(w));
                    return true;
                }
            }
            return false;
        }, millis);
        if (found.get(0) instanceof Dialog && ((Dialog) found.get(0)).isModal()) {
            waitUntil(TestSupport::modalLoopWaits, millis); // so the test does not close it too early
        }
        return found.get(0);
    }

    /**
     * Whether a thread waits in a modal dialog's event loop. A dialog closed or answered before its
     * show() gets there is lost: show() then waits for a hide that has already happened, or resets
     * the answer when the dialog's "shown" event runs.
     */
    static boolean modalLoopWaits() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (e.getKey().getState() == Thread.State.WAITING && s.getClassName().equals("java.awt.WaitDispatchSupport")
                        && s.getMethodName().equals("enter")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> T find(Component c, Class<T> cls) {
        if (cls.isInstance(c)) {
            return cls.cast(c);
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The button with that text inside c. */
    public static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                AbstractButton b = button(k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
