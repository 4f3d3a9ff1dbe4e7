/*
 * Reads 8-byte joystick events on a daemon thread from the first readable device among
 * /dev/input/js0 to js7. A and B become Enter and Escape; stick and D-pad axes become arrow keys,
 * with hysteresis and with auto-repeat on a second daemon thread. Each key is fired on the JavaFX
 * thread at the focus owner, so GamepadNavigation's scene filter treats it like keyboard input.
 * When reading ends, held directions are released and the search restarts three seconds later.
 */
package pro.gravit.launcher.gui.core.steamdeck;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.gui.core.impl.FxStage;

/**
 * Reads a gamepad straight from the Linux joystick API ({@code /dev/input/js*})
 * and turns it into a <b>virtual keyboard</b>, events are delivered into the JavaFX scene.
 * Mouse is not fired.
 */
public class JoystickPoller {
    private static final Logger logger = LoggerFactory.getLogger(JoystickPoller.class);

    // struct js_event { __u32 time; __s16 value; __u8 type; __u8 number; }
    private static final int JS_EVENT_BUTTON = 0x01;
    private static final int JS_EVENT_AXIS = 0x02;
    /**
     * Flag ORed into the type of the events the driver sends on open to report current state.
     */
    private static final int JS_EVENT_INIT = 0x80;

    // Button and axis numbers on the kernel joystick driver.
    private static final int BUTTON_A = 0;
    private static final int BUTTON_B = 1;
    private static final int AXIS_LEFT_STICK_X = 0;
    private static final int AXIS_LEFT_STICK_Y = 1;
    private static final int AXIS_DPAD_X = 6;
    private static final int AXIS_DPAD_Y = 7;

    /**
     * Hysteresis band: an axis engages at an absolute value of 20000 or more and releases at 12000
     * or less. Values in between keep the previous direction, so a stick hovering near one
     * threshold does not toggle.
     */
    private static final int AXIS_ENGAGE = 20000;
    private static final int AXIS_RELEASE = 12000;
    /**
     * A held direction fires at once, again after 400 ms, then every 150 ms.
     */
    private static final long REPEAT_INITIAL_MS = 400;
    private static final long REPEAT_PERIOD_MS = 150;
    private static final long RECONNECT_DELAY_MS = 3000;

    private final FxStage stage;
    /**
     * Current direction per axis number: -1, 0 or 1, where a missing entry means 0.
     */
    private final Map<Integer, Integer> axisDirections = new ConcurrentHashMap<>();
    /**
     * One repeat task per arrow key, so two axes pushing the same direction share a single task.
     */
    private final Map<KeyCode, ScheduledFuture<?>> repeatTasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService repeater = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SteamDeck-Gamepad-Repeat");
        thread.setDaemon(true);
        return thread;
    });

    public JoystickPoller(FxStage stage) {
        this.stage = stage;
    }

    public void start() {
        Thread thread = new Thread(this::run, "SteamDeck-Gamepad");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        // Logs the missing-device message once per absence rather than every three seconds.
        boolean announced = false;
        while (!Thread.currentThread().isInterrupted()) {
            Path device = findDevice();
            if (device == null) {
                if (!announced) {
                    logger.debug("No /dev/input/js* device found, waiting for a gamepad");
                    announced = true;
                }
                sleep(RECONNECT_DELAY_MS);
                continue;
            }
            announced = false;
            logger.info("Gamepad connected: {}", device);
            try (InputStream in = new FileInputStream(device.toFile())) {
                byte[] buffer = new byte[8];
                // readNBytes returns fewer than 8 bytes only at end of stream, which ends the
                // inner loop just as an IOException does.
                while (in.readNBytes(buffer, 0, buffer.length) == buffer.length) {
                    handleEvent(buffer);
                }
            } catch (IOException e) {
                logger.debug("Gamepad read failed on {}", device, e);
            }
            // Clears held directions and cancels their repeat tasks, so no arrow keeps repeating
            // after the device goes away.
            releaseAllAxes();
            sleep(RECONNECT_DELAY_MS);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Path findDevice() {
        for (int i = 0; i < 8; i++) {
            Path path = Path.of("/dev/input/js" + i);
            if (Files.isReadable(path)) {
                return path;
            }
        }
        return null;
    }

    private void handleEvent(byte[] raw) {
        // Per struct js_event, read little-endian: 4-byte time, 2-byte signed value, 1-byte type,
        // 1-byte number.
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        buffer.getInt(); // timestamp, not needed
        short value = buffer.getShort();
        int type = buffer.get() & 0xff;
        int number = buffer.get() & 0xff;
        if ((type & JS_EVENT_INIT) != 0) {
            return; // Synthetic state on open.
        }
        if (type == JS_EVENT_BUTTON) {
            handleButton(number, value == 1);
        } else if (type == JS_EVENT_AXIS) {
            handleAxis(number, value);
        }
    }

    private void handleButton(int button, boolean pressed) {
        // Only presses fire a key; button releases are ignored, and buttons have no auto-repeat.
        if (!pressed) {
            return;
        }
        switch (button) {
            case BUTTON_A -> fireKey(KeyCode.ENTER);
            case BUTTON_B -> fireKey(KeyCode.ESCAPE); // GamepadNavigation routes this to back navigation
            default -> {
                // Other buttons are ignored.
            }
        }
    }

    private void handleAxis(int axis, short value) {
        boolean horizontal = axis == AXIS_DPAD_X || axis == AXIS_LEFT_STICK_X;
        boolean vertical = axis == AXIS_DPAD_Y || axis == AXIS_LEFT_STICK_Y;
        if (!horizontal && !vertical) {
            return;
        }
        int previous = axisDirections.getOrDefault(axis, 0);
        int direction = previous;
        // Example: from 0, a value of -25000 gives -1 and starts UP on a Y axis. A later -15000
        // keeps -1, and -5000 gives 0 and stops it.
        if (Math.abs(value) >= AXIS_ENGAGE) {
            direction = value > 0 ? 1 : -1;
        } else if (Math.abs(value) <= AXIS_RELEASE) {
            direction = 0;
        }
        if (direction == previous) {
            return;
        }
        axisDirections.put(axis, direction);
        // Stopping the old key first handles a jump from one side straight to the other, such as
        // LEFT to RIGHT, without both repeating.
        if (previous != 0) {
            stopRepeat(axisKeyCode(horizontal, previous));
        }
        if (direction != 0) {
            startRepeat(axisKeyCode(horizontal, direction));
        }
    }

    private static KeyCode axisKeyCode(boolean horizontal, int direction) {
        if (horizontal) {
            return direction > 0 ? KeyCode.RIGHT : KeyCode.LEFT;
        }
        return direction > 0 ? KeyCode.DOWN : KeyCode.UP;
    }

    private void startRepeat(KeyCode code) {
        fireKey(code);
        // compute cancels any task already held for this key before scheduling the new one, so
        // each key has at most one repeat task; cancel(false) lets a fire already running finish.
        repeatTasks.compute(code, (key, current) -> {
            if (current != null) {
                current.cancel(false);
            }
            return repeater.scheduleAtFixedRate(
                    () -> fireKey(key), REPEAT_INITIAL_MS, REPEAT_PERIOD_MS, TimeUnit.MILLISECONDS);
        });
    }

    private void stopRepeat(KeyCode code) {
        ScheduledFuture<?> task = repeatTasks.remove(code);
        if (task != null) {
            task.cancel(false);
        }
    }

    private void releaseAllAxes() {
        axisDirections.clear();
        repeatTasks.values().forEach(task -> task.cancel(false));
        repeatTasks.clear();
    }

    /**
     * Fires a key press and release at the scene focus owner, or at the scene
     * root when nothing is focused.
     */
    private void fireKey(KeyCode code) {
        // Key events are built and dispatched on the JavaFX thread; GamepadNavigation acts on the
        // press, and the release follows right after it.
        Platform.runLater(() -> {
            Scene scene = stage.getStage().getScene();
            Node focus = scene.getFocusOwner();
            Node target = focus != null ? focus : scene.getRoot();
            // Event.fireEvent dispatches through the scene, so scene-level filters see the press
            // before the target node.
            Event.fireEvent(target,
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            Event.fireEvent(target,
                    new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
        });
    }
}
