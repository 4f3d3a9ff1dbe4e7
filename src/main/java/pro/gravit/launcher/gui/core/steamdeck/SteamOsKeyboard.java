package pro.gravit.launcher.gui.core.steamdeck;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.gui.core.JavaFXApplication;

/**
 * Opens the SteamOS on-screen keyboard whenever an editable text control gains
 * focus and closes it again once focus leaves the control.
 *
 * <p>The keyboard is opened and closed by running the
 * {@code steam://open/keyboard} and {@code steam://close/keyboard} URLs.
 * The keyboard follows focus, so JavaFX focus navigation decides when the
 * panel is needed.</p>
 */
public class SteamOsKeyboard {
    private static final Logger logger = LoggerFactory.getLogger(SteamOsKeyboard.class);

    private static final int MAX_FAILURES = 3;

    private final JavaFXApplication application;
    /**
     * True once an open was requested. compareAndSet in onFocusChanged sends open/close only on a
     * transition, not on every focus move.
     */
    private final AtomicBoolean shown = new AtomicBoolean(false);
    private final AtomicInteger failures = new AtomicInteger(0);

    public SteamOsKeyboard(JavaFXApplication application) {
        this.application = application;
    }

    public void attach(Scene scene) {
        scene.focusOwnerProperty().addListener((observable, oldValue, newValue) ->
                onFocusChanged(newValue));
        // Clicking an already focused text field opens the keyboard again.
        scene.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            // Opens even when shown is already true, so a keyboard dismissed outside the launcher
            // can be reopened with a click.
            if (scene.getFocusOwner() instanceof TextInputControl control && isEditable(control)) {
                open();
            }
        });
    }

    private void onFocusChanged(Node focus) {
        boolean editing = focus instanceof TextInputControl control && isEditable(control);
        if (editing) {
            if (shown.compareAndSet(false, true)) {
                runSteamUrl("steam://open/keyboard");
            }
        } else if (shown.compareAndSet(true, false)) {
            runSteamUrl("steam://close/keyboard");
        }
    }

    private static boolean isEditable(TextInputControl control) {
        return control.isEditable() && !control.isDisabled();
    }

    private void open() {
        shown.set(true);
        runSteamUrl("steam://open/keyboard");
    }

    private void runSteamUrl(String url) {
        // After three consecutive failures, every later open or close is skipped for this
        // instance. Any success resets the count.
        if (failures.get() >= MAX_FAILURES) {
            return;
        }
        // Launched on the worker pool so starting a process never blocks the FX thread.
        application.workers.execute(() -> {
            // Try the running Steam client first, then "xdg-open".
            if (exec("steam", "-ifrunning", url) || exec("xdg-open", url)) {
                failures.set(0);
            } else if (failures.incrementAndGet() >= MAX_FAILURES) {
                logger.warn("SteamOS on-screen keyboard is unavailable, giving up");
            }
        });
    }

    /**
     * True means the process started, not that it succeeded. Its output is discarded so the child
     * never blocks on a full pipe.
     */
    private boolean exec(String... command) {
        try {
            new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return true;
        } catch (Throwable e) {
            logger.debug("Failed to run {}", String.join(" ", command), e);
            return false;
        }
    }
}
