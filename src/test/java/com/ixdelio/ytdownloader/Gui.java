/*
 * Launches SnaplyWindows.main with user.home pointed at a test folder, finds the new visible
 * frame, and works its Swing components from the test thread. Every lookup and action goes through
 * onEdt, which runs a Callable on the event dispatch thread and returns its value. waitFor polls a
 * condition that way every 50 ms for up to 60 seconds. Components are found by walking the content
 * pane recursively and are picked by button text, label text or list index.
 */
package com.ixdelio.ytdownloader;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/** Starts the main window as a user does and works its controls on the event thread. */
final class Gui {

    final JFrame frame;

    private Gui(JFrame frame) {
        this.frame = frame;
    }

    static Gui open(File home, String... args) throws Exception {
        // Set before main runs, so anything the window derives from user.home falls under the
        // given folder.
        System.setProperty("user.home", home.getAbsolutePath());
        // Frames that already exist are remembered, so a window left by an earlier test is not
        // picked up.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        SnaplyWindows.main(args);
        JFrame[] found = new JFrame[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                // If several new visible frames appear, the last one in getFrames order is kept.
                if (!before.contains(f) && f.isVisible()) found[0] = (JFrame) f;
            }
            return found[0] != null;
        }, "the window to open");
        return new Gui(found[0]);
    }

    static void waitFor(Callable<Boolean> done, String what) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!onEdt(done)) {
            // fail throws an AssertionError, which ends the wait and the test.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        // invokeAndWait throws when called on the event thread itself, so there the task is run
        // directly.
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                // Checked exceptions are wrapped to leave the Runnable; invokeAndWait then
                // rethrows the failure wrapped in an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    <T extends Component> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        // Only the content pane is searched, depth-first, and that traversal order decides the
        // list indexes used by entries and select.
        collect(frame.getContentPane(), type, out);
        return out;
    }

    private static <T extends Component> void collect(Container c, Class<T> type, List<T> out) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            if (child instanceof Container) collect((Container) child, type, out);
        }
    }

    void click(String button) throws Exception {
        onEdt(() -> {
            for (JButton b : all(JButton.class)) {
                // Every button with exactly this text is clicked, not only the first one found.
                if (b.getText().equals(button)) b.doClick();
            }
            return null;
        });
    }

    /** Waits until some label of the window shows this text. */
    void waitForLabel(String text) throws Exception {
        waitFor(() -> hasLabel(l -> l.equals(text)), "label \"" + text + "\"");
    }

    boolean hasLabel(Predicate<String> match) {
        // Labels with null text are skipped before the predicate sees them.
        return all(JLabel.class).stream().anyMatch(l -> l.getText() != null && match.test(l.getText()));
    }

    /** The entries of the video list (0) or the audio list (1). */
    List<String> entries(int list) throws Exception {
        return onEdt(() -> {
            JList<?> l = all(JList.class).get(list);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < l.getModel().getSize(); i++) out.add(String.valueOf(l.getModel().getElementAt(i)));
            return out;
        });
    }

    void select(int list, int index) throws Exception {
        onEdt(() -> {
            all(JList.class).get(list).setSelectedIndex(index);
            return null;
        });
    }

    void close() throws Exception {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }
}
