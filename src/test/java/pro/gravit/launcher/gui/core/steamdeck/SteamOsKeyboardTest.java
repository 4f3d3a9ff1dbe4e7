/*
 * Checks that the on-screen keyboard follows focus: focusing the text field opens it, a real mouse
 * click in the already focused field opens it again, and moving focus to the button closes it.
 * Each call goes to a stub steam command that appends its arguments as a line to the
 * STEAM_STUB_LOG file, which the test polls.
 */
package pro.gravit.launcher.gui.core.steamdeck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pro.gravit.launcher.gui.core.FxTestHelper.await;
import static pro.gravit.launcher.gui.core.FxTestHelper.call;
import static pro.gravit.launcher.gui.core.FxTestHelper.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.gui.core.FxTestHelper;

/**
 * Runs with stubs/steam first on PATH; it records each call in the file named by STEAM_STUB_LOG.
 */
class SteamOsKeyboardTest {
    private static final String OPEN = "-ifrunning steam://open/keyboard";
    private static final String CLOSE = "-ifrunning steam://close/keyboard";

    @Test
    void keyboardFollowsFocusAndOpensOnAClickInTheField() throws Exception {
        Path log = Path.of(System.getenv("STEAM_STUB_LOG"));
        // Clears the log from earlier runs so the expected lists start from nothing.
        Files.deleteIfExists(log);
        Scene scene = FxTestHelper.launch("--steamdeck");
        Node button = call(() -> scene.getRoot().lookup(".button"));
        Node textField = call(() -> scene.getRoot().lookup(".text-field"));

        run(textField::requestFocus);
        awaitCalls(log, List.of(OPEN));
        run(() -> {
            Bounds bounds = textField.localToScreen(textField.getBoundsInLocal());
            // The Robot is created and used on the FX thread, inside run, as JavaFX requires.
            Robot robot = new Robot();
            robot.mouseMove(bounds.getCenterX(), bounds.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
        });
        awaitCalls(log, List.of(OPEN, OPEN));
        run(button::requestFocus);
        awaitCalls(log, List.of(OPEN, OPEN, CLOSE));
    }

    private static void awaitCalls(Path log, List<String> expected) throws Exception {
        // Waits for at least the expected number of lines, then compares the whole list, so an
        // extra or reordered call fails.
        await(() -> Files.exists(log) && Files.readAllLines(log).size() >= expected.size());
        assertEquals(expected, Files.readAllLines(log));
    }
}
