/*
 * Replaces the controller with a named pipe at the joystick path, launches the program in deck
 * mode so its poller reads it, and writes js_event records while logging every key event the scene
 * sees. The sequence checks that button 0 becomes Enter, button 1 Escape, and a positive value on
 * axis 7 Down with repeat. It also checks that the axis uses two thresholds, that initial-state
 * records are ignored, and that every key targets the focused text field.
 */
package pro.gravit.launcher.gui.core.steamdeck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static pro.gravit.launcher.gui.core.FxTestHelper.await;
import static pro.gravit.launcher.gui.core.FxTestHelper.call;
import static pro.gravit.launcher.gui.core.FxTestHelper.run;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pro.gravit.launcher.gui.core.FxTestHelper;

/**
 * A FIFO at /dev/input/js0 stands in for the controller; the program's deck-mode start runs the
 * poller, and the test writes js_event records into it. Needs root.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JoystickPollerTest {
    private static final Path DEVICE = Path.of("/dev/input/js0");
    /**
     * Type flags of the Linux joystick API's js_event: a button change, an axis change, and the
     * bit marking a record that reports initial state.
     */
    private static final int BUTTON = 0x01;
    private static final int AXIS = 0x02;
    private static final int INIT = 0x80;
    /**
     * The axis number written as the pad's vertical direction.
     */
    private static final int DPAD_Y = 7;

    /**
     * The filter appends on the FX thread while the test thread reads, so a copy-on-write list
     * keeps both sides consistent.
     */
    private final List<String> keys = new CopyOnWriteArrayList<>();
    private OutputStream device;

    @AfterAll
    static void removeDevice() throws Exception {
        Files.deleteIfExists(DEVICE);
    }

    @Test
    void buttonsAndAxesReachTheFocusOwnerAsKeys() throws Exception {
        // Skipped unless the device path is free and its grandparent directory is writable, which
        // in practice takes root.
        assumeTrue(!Files.exists(DEVICE) && Files.isWritable(DEVICE.getParent().getParent()), "needs root");
        Files.createDirectories(DEVICE.getParent());
        // mkfifo must exit 0, or no pipe exists for the poller to open.
        assertEquals(0, new ProcessBuilder("mkfifo", DEVICE.toString()).start().waitFor());
        Scene scene = FxTestHelper.launch("--steamdeck");
        Node textField = call(() -> scene.getRoot().lookup(".text-field"));
        // The text field keeps the arrows, so navigation leaves the focus where it is.
        run(() -> {
            textField.requestFocus();
            scene.addEventFilter(KeyEvent.ANY, event -> keys.add(event.getEventType() + " " + event.getCode()
                    + (event.getTarget() == textField ? "" : " elsewhere")));
        });
        // Opening a FIFO for writing blocks until the other end is opened for reading.
        device = new FileOutputStream(DEVICE.toFile()); // opens once the poller reads

        write(AXIS | INIT, DPAD_Y, 30000); // initial state: dropped
        write(BUTTON, 0, 1);
        write(BUTTON, 0, 0);
        await(() -> count("KEY_RELEASED ENTER") == 1);
        // Exactly a press and a release: the initial-state record at 30000 produced no Down.
        assertEquals(List.of("KEY_PRESSED ENTER", "KEY_RELEASED ENTER"), keys);

        // 25000 is above the press threshold.
        write(AXIS, DPAD_Y, 25000);
        await(() -> count("KEY_PRESSED DOWN") >= 2); // the press, then the repeat
        int held = count("KEY_PRESSED DOWN");
        write(AXIS, DPAD_Y, 15000); // between the thresholds: still held, the repeat goes on
        await(() -> count("KEY_PRESSED DOWN") > held);
        write(AXIS, DPAD_Y, 12000); // released
        // Records are handled in order, so once this Enter arrives, anything caused by the release
        // record has arrived too.
        write(BUTTON, 0, 1);
        await(() -> count("KEY_PRESSED ENTER") == 2);
        int released = count("KEY_PRESSED DOWN");
        Thread.sleep(600); // longer than the repeat's first delay
        write(AXIS, DPAD_Y, 15000); // between the thresholds from rest: nothing
        write(BUTTON, 0, 1);
        await(() -> count("KEY_PRESSED ENTER") == 3);
        // No new Down: 15000 holds a press but cannot start one, so the press threshold lies
        // between 15000 and 25000 and the release threshold between 12000 and 15000.
        assertEquals(released, count("KEY_PRESSED DOWN"));

        // Button 1 maps to Escape.
        write(BUTTON, 1, 1);
        await(() -> count("KEY_RELEASED ESCAPE") == 1);
        assertEquals(1, count("KEY_PRESSED ESCAPE"));
        // The filter tags any key whose target is not the text field, so zero means all went to
        // the focus owner.
        assertEquals(0, count("elsewhere"));
        device.close();
    }

    private void write(int type, int number, int value) throws Exception {
        // struct js_event { __u32 time; __s16 value; __u8 type; __u8 number; }
        device.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putShort((short) value).put((byte) type).put((byte) number).array());
        // Flushed so each record reaches the pipe at once rather than sitting in a buffer.
        device.flush();
    }

    private int count(String key) {
        // Matches substrings, so a key name counts whether or not the entry carries the elsewhere
        // tag.
        return (int) keys.stream().filter(entry -> entry.contains(key)).count();
    }
}
