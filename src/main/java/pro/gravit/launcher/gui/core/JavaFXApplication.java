/*
 * Starts the launcher window: main hands control to JavaFX, which calls start on the FX thread.
 * start builds two views and wraps the primary stage in an FxStage that swaps between them. It
 * wires Next to show the second view and Back to return, and turns on deck support when the raw
 * arguments ask for it, all before the window is shown. The workers pool and tryResource are for
 * code that is handed this application instance.
 */
package pro.gravit.launcher.gui.core;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import pro.gravit.launcher.gui.core.impl.FxStage;
import pro.gravit.launcher.gui.core.steamdeck.SteamDeckSupport;

/**
 * The launcher's JavaFX application and the program's entry point.
 */
public class JavaFXApplication extends Application {
    /**
     * Background work. Daemon threads, so the pool never keeps the program alive once the window
     * is closed.
     */
    public final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        // Every worker thread gets the same name, so thread dumps group them but cannot tell them
        // apart.
        Thread thread = new Thread(runnable, "Launcher-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * The URL of the launcher's resource at this classpath path, or null when there is none.
     */
    public URL tryResource(String path) {
        // The class loader resolves paths from the classpath root, so callers pass them without a
        // leading slash, as in icons/wide.svg.
        return JavaFXApplication.class.getClassLoader().getResource(path);
    }

    @Override
    public void start(Stage primaryStage) {
        // The launcher's own screens are not part of this module: two plain views stand in for
        // them. The button comes first, so it is the top-left-most control.
        Button next = new Button("Next");
        VBox first = view(next, new TextField());
        Button back = new Button("Back");
        VBox second = view(new Label("Second view"), back);

        FxStage stage = new FxStage(primaryStage, first);
        next.setOnAction(event -> stage.show(second));
        back.setOnAction(event -> stage.back());
        primaryStage.setTitle("Launcher");
        // getRaw includes unnamed arguments such as --steamdeck; attach is given the FxStage, so
        // the stage wrapper must be built first.
        if (SteamDeckSupport.isSteamDeck(getParameters().getRaw())) {
            SteamDeckSupport.attach(this, stage);
        }
        primaryStage.show();
    }

    private static VBox view(Node... children) {
        // 12 pixels of spacing between children and 24 of padding on every side.
        VBox box = new VBox(12, children);
        box.setPadding(new Insets(24));
        return box;
    }
}
