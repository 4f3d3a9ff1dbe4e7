/*
 * Keeps one Scene whose root StackPane never changes and swaps the single child inside it. show
 * pushes the current view onto a stack before replacing it, and back pops it, so navigation is
 * last-in first-out. view always mirrors the root's only child, and both getNavigationRoot and
 * isViewDisabled read it.
 */
package pro.gravit.launcher.gui.core.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * The launcher's window. Its one scene keeps its root, so what is attached to the root stays;
 * views are shown inside it one at a time.
 */
public class FxStage {
    private final Stage stage;
    private final StackPane root = new StackPane();
    private final Deque<Node> history = new ArrayDeque<>();
    private Node view;

    public FxStage(Stage stage, Node firstView) {
        this.stage = stage;
        // The scene is created once, 640 by 400, and never replaced.
        stage.setScene(new Scene(root, 640, 400));
        setView(firstView);
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Shows the next view; {@link #back()} returns to the one shown before it.
     */
    public void show(Node next) {
        history.push(view);
        setView(next);
    }

    /**
     * Returns to the view shown before. Nothing happens at the first view.
     */
    public void back() {
        if (!history.isEmpty()) {
            setView(history.pop());
        }
    }

    public boolean isViewDisabled() {
        return view.isDisabled();
    }

    /**
     * The current view: the subtree in which the gamepad moves focus.
     */
    public Node getNavigationRoot() {
        return view;
    }

    private void setView(Node next) {
        view = next;
        // setAll replaces every child, so the root always holds exactly the current view.
        root.getChildren().setAll(next);
    }
}
