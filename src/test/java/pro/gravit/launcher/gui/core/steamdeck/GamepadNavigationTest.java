/*
 * Launches the program once in deck mode for the whole class and drives it with synthetic
 * KEY_PRESSED events fired at the focus owner. Each test then checks where focus is and which view
 * the FxStage shows. The first view is captured at start, and every test begins by asserting it is
 * still current, so a test that leaves the second view open makes the next one fail rather than
 * run against the wrong controls.
 */
package pro.gravit.launcher.gui.core.steamdeck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static pro.gravit.launcher.gui.core.FxTestHelper.call;
import static pro.gravit.launcher.gui.core.FxTestHelper.run;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pro.gravit.launcher.gui.core.FxTestHelper;

/**
 * Keys fired at the focus owner, as the joystick reader fires them, on the program's own views.
 */
class GamepadNavigationTest {
    /**
     * Static because the program is launched only once for the class and all tests share its
     * scene.
     */
    private static Scene scene;
    private static Node firstView;
    private Node button;
    private Node textField;

    @BeforeAll
    static void start() throws Exception {
        scene = FxTestHelper.launch("--steamdeck");
        firstView = call(GamepadNavigationTest::currentView);
    }

    @BeforeEach
    void findControls() throws Exception {
        assertSame(firstView, call(GamepadNavigationTest::currentView));
        // Button and text-field are the default style classes of Button and TextField; lookup
        // returns the first match within the first view.
        button = call(() -> firstView.lookup(".button"));
        textField = call(() -> firstView.lookup(".text-field"));
    }

    private static Node currentView() {
        // The root's first child is the current view, since FxStage keeps exactly one child there.
        return ((Parent) scene.getRoot()).getChildrenUnmodifiable().get(0);
    }

    private static void press(KeyCode code) throws Exception {
        run(() -> {
            Node focus = scene.getFocusOwner();
            // With nothing focused, the event goes to the root instead, so the scene's handlers
            // still see it.
            Event.fireEvent(focus != null ? focus : scene.getRoot(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
        });
    }

    private static void focus(Node node) throws Exception {
        run(node::requestFocus);
    }

    @Test
    void arrowsMoveFocusToTheNearestControlThatWay() throws Exception {
        focus(button);
        // The text field sits below the button in the VBox, so it is the nearest control downward.
        press(KeyCode.DOWN);
        assertSame(textField, call(scene::getFocusOwner));
        // With no control focused, any arrow picks the top-left-most one.
        focus(scene.getRoot());
        press(KeyCode.RIGHT);
        assertSame(button, call(scene::getFocusOwner));
    }

    @Test
    void enterOpensTheSecondViewAndEscapeGoesBack() throws Exception {
        focus(button);
        // Enter on the focused Next button fires its action, which shows the second view.
        press(KeyCode.ENTER);
        Node second = call(GamepadNavigationTest::currentView);
        assertEquals("Back", call(() -> ((Button) second.lookup(".button")).getText()));
        // The scene moves focus off the removed view on its next pulse.
        FxTestHelper.await(() -> call(() -> scene.getFocusOwner().getScene() == scene));
        // Escape must bring back the very same first-view instance, the one popped from FxStage's
        // history.
        press(KeyCode.ESCAPE);
        assertSame(firstView, call(GamepadNavigationTest::currentView));
    }

    @Test
    void escapeInTheTextFieldOnlyReleasesIt() throws Exception {
        focus(textField);
        press(KeyCode.ESCAPE);
        // Focus drops to the root, while the view stays the first one: Escape only leaves the
        // field here.
        assertSame(scene.getRoot(), call(scene::getFocusOwner));
        assertSame(firstView, call(GamepadNavigationTest::currentView));
    }

    @Test
    void theTextFieldKeepsTheArrows() throws Exception {
        List<KeyCode> reached = new ArrayList<>();
        // A filter on the field sees a key on its way down to it, so the list records which keys
        // got as far as the field.
        run(() -> textField.addEventFilter(KeyEvent.KEY_PRESSED, event -> reached.add(event.getCode())));
        focus(textField);
        press(KeyCode.UP);
        assertSame(textField, call(scene::getFocusOwner));
        assertEquals(List.of(KeyCode.UP), reached);
    }
}
