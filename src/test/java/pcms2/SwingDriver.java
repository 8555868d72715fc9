package pcms2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Finds the client's windows and components, and drives them as a user would.
 */
public final class SwingDriver {
    /**
     * Polls until the condition gives a value other than null or false, for up to 20 seconds.
     */
    public static Object waitFor(Callable condition) throws Exception {
        // The condition is checked before each 50 ms sleep, so the first check is immediate. That
        // gives at most about 400 checks in 20000 ms. An exception from the condition ends the
        // wait at once.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Object value = condition.call();
            // Any result other than null or Boolean.FALSE counts, such as a found component or
            // Boolean.TRUE.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
        }
        throw new AssertionError("Timed out waiting");
    }

    /**
     * A showing dialog with that title and owner (any owner for null).
     */
    public static Window window(Window owner, String title) throws Exception {
        return (Window) waitFor(() -> {
            // Window.getWindows also lists hidden and disposed windows, which is why isShowing is
            // checked. The owner is compared by identity.
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (windows[i].isShowing() && windows[i] instanceof JDialog && title.equals(((JDialog) windows[i]).getTitle())
                        && (owner == null || owner == windows[i].getOwner()))
                    return windows[i];
            return null;
        });
    }

    /**
     * The components of the type in the tree under root, depth first.
     */
    public static List all(Container root, Class type) {
        List found = new ArrayList();
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            // A matching container is added before its own descendants, so the order is pre-order.
            if (type.isInstance(children[i]))
                found.add(children[i]);
            // Every Swing component is a Container, so the whole tree is searched.
            if (children[i] instanceof Container)
                found.addAll(all((Container) children[i], type));
        }
        return found;
    }

    public static AbstractButton button(Container root, String text) {
        List buttons = all(root, AbstractButton.class);
        // Returns the first button in depth-first order whose text matches exactly.
        for (int i = 0; i < buttons.size(); i++)
            if (text.equals(((AbstractButton) buttons.get(i)).getText()))
                return (AbstractButton) buttons.get(i);
        throw new AssertionError("No button " + text);
    }

    /**
     * Clicks later on the event thread, since the click may open a modal dialog.
     */
    public static void click(AbstractButton button) {
        // invokeLater returns at once, so the test thread is not held by a modal dialog. Use flush
        // or waitFor to see what the click did.
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    /**
     * Waits until the event thread has run what was queued before.
     */
    public static void flush() throws Exception {
        // invokeAndWait throws when called on the event thread, so call this from the test thread
        // only.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /**
     * Runs ClientShell on the settings file in a child JVM and returns what it printed.
     */
    public static String runChild(String settings) throws Exception {
        // Output goes to a file instead of a pipe, so the child cannot block on a full pipe
        // buffer.
        File output = File.createTempFile("child", ".out");
        output.deleteOnExit();
        // The child uses the same JRE and class path as the test, and its error stream is merged
        // into the file.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "pcms2.client.shell.ClientShell", settings)
                .redirectErrorStream(true).redirectOutput(output).start();
        // After 60 seconds the child is killed and the test fails.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The child JVM did not end");
        }
        return new String(Files.readAllBytes(output.toPath()), "UTF-8");
    }
}
