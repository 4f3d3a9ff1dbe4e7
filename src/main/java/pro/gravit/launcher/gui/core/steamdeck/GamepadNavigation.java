/*
 * Turns arrow, Enter and Escape presses on a scene into focus moves, button firing and back
 * navigation. One KEY_PRESSED filter dispatches by key code. For arrows it collects every visible,
 * enabled, focus-traversable node under the stage's navigation root. It then picks either a
 * top-left starting node or the nearest node in the pressed direction, using scene-space centers.
 * Keys a control needs, such as Enter outside buttons or arrows inside text, list or slider
 * controls, are left unconsumed so that control still gets them.
 */
package pro.gravit.launcher.gui.core.steamdeck;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.gui.core.impl.FxStage;

/**
 * Moves keyboard focus with the D-pad / analog stick and activates focused
 * controls with A (Enter), goes back with B (Escape).
 *
 * <p>Arrow keys pick the nearest focusable node in the pressed direction.
 * Handled keys are <b>consumed</b> by a scene event filter.</p>
 *
 * <p>Stick and D-pad arrive through {@link JoystickPoller} as synthetic
 * {@link KeyCode} arrows. In controls that use arrows themselves they are
 * passed through to the control (cursor movement, list navigation).</p>
 */
public class GamepadNavigation {
    private static final Logger logger = LoggerFactory.getLogger(GamepadNavigation.class);

    private final FxStage stage;

    public GamepadNavigation(FxStage stage) {
        this.stage = stage;
    }

    public void attach(Scene scene) {
        // An event filter runs before the focused node's handlers, so consuming here keeps the key
        // from also reaching the control.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> handle(event));
    }

    private void handle(KeyEvent event) {
        Scene scene = stage.getStage().getScene();
        Node focus = scene.getFocusOwner();
        switch (event.getCode()) {
            case ESCAPE -> handleBack(event, scene, focus);
            case ENTER -> handleActivate(event, focus);
            case UP, DOWN, LEFT, RIGHT -> handleArrow(event, focus, event.getCode());
            default -> {
                // Not a gamepad key.
            }
        }
    }

    private void handleBack(KeyEvent event, Scene scene, Node focus) {
        // The first B in a text field only moves focus to the scene root; a second B then reaches
        // the back navigation below.
        if (focus instanceof TextInputControl) {
            // B releases a text field first.
            scene.getRoot().requestFocus();
            event.consume();
            return;
        }
        // While the view is disabled, the key is left unconsumed and nothing happens here; the
        // same holds if back() throws, after the error is logged.
        if (stage.isViewDisabled()) {
            return;
        }
        try {
            stage.back();
            event.consume();
        } catch (Throwable e) {
            logger.error("Gamepad back navigation failed", e);
        }
    }

    private void handleActivate(KeyEvent event, Node focus) {
        // Only a non-disabled button is fired; for any other focus owner, Enter is not consumed
        // and reaches the control unchanged.
        if (!(focus instanceof ButtonBase button) || button.isDisabled()) {
            return;
        }
        button.fire();
        event.consume();
    }

    private void handleArrow(KeyEvent event, Node focus, KeyCode direction) {
        if (usesArrowsItself(focus)) {
            return;
        }
        Node root = stage.getNavigationRoot();
        List<Node> candidates = new ArrayList<>();
        collectFocusable(root, candidates);
        if (candidates.isEmpty()) {
            return;
        }
        Node target;
        // With no focus, or focus outside the navigation root, the first arrow only picks a
        // starting node. Weighting Y by 3 ranks rows before columns: a node at x 100, y 10 scores
        // 130 and beats one at x 0, y 50, which scores 150.
        if (focus == null || !candidates.contains(focus)) {
            target = candidates.stream()
                    .min(Comparator.comparingDouble(node -> {
                        Bounds bounds = node.localToScene(node.getBoundsInLocal());
                        // Favour top-left, comparison only.
                        return bounds.getMinY() * 3.0 + bounds.getMinX();
                    }))
                    .orElse(null);
        } else {
            target = findDirectional(focus, candidates, direction);
        }
        if (target != null) {
            target.requestFocus();
        }
        // Consumed even when no target is found, so an arrow at the edge of the layout does
        // nothing instead of reaching other handlers.
        event.consume();
    }

    /**
     * Some controls use the arrow keys themselves, we must not steal them.
     */
    private static boolean usesArrowsItself(Node focus) {
        if (focus == null) {
            return false;
        }
        // A closed combo box lets arrows move focus; only an open popup keeps them for choosing
        // items.
        if (focus instanceof ComboBoxBase<?> combo) {
            return combo.isShowing();
        }
        return focus instanceof TextInputControl || focus instanceof Slider
                || focus instanceof ScrollBar || focus instanceof Spinner
                || focus instanceof ListView || focus instanceof TableView
                || focus instanceof WebView;
    }

    private static void collectFocusable(Node node, List<Node> out) {
        // An invisible or disabled node prunes its whole subtree, children included.
        if (node == null || !node.isVisible() || node.isDisabled()) {
            return;
        }
        // A node with empty bounds is not a target, but its children are still visited.
        if (node.isFocusTraversable() && !node.getBoundsInLocal().isEmpty()) {
            out.add(node);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectFocusable(child, out);
            }
        }
    }

    /**
     * Picks the candidate whose center lies at least one unit further in the pressed direction,
     * minimising distance along that direction plus twice the sideways offset; returns null when
     * none qualifies, and focus then stays where it is.
     */
    private static Node findDirectional(Node from, List<Node> candidates, KeyCode direction) {
        Bounds fromBounds = from.localToScene(from.getBoundsInLocal());
        double fromX = center(fromBounds.getMinX(), fromBounds.getMaxX());
        double fromY = center(fromBounds.getMinY(), fromBounds.getMaxY());
        Node best = null;
        double bestScore = Double.MAX_VALUE;
        for (Node candidate : candidates) {
            if (candidate == from) {
                continue;
            }
            Bounds bounds = candidate.localToScene(candidate.getBoundsInLocal());
            double x = center(bounds.getMinX(), bounds.getMaxX()) - fromX;
            double y = center(bounds.getMinY(), bounds.getMaxY()) - fromY;
            double along;
            switch (direction) {
                case UP -> along = -y;
                case DOWN -> along = y;
                case LEFT -> along = -x;
                case RIGHT -> along = x;
                default -> along = 0;
            }
            // This also drops candidates level with the source, such as a node in the same row
            // when moving up.
            if (along < 1) {
                continue; // Not in that direction.
            }
            double across = switch (direction) {
                case UP, DOWN -> Math.abs(x);
                default -> Math.abs(y);
            };
            // Prefer elements that are close in the perpendicular axis.
            double score = along + across * 2;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    private static double center(double min, double max) {
        return (min + max) / 2.0;
    }
}
