/*
 * Lets tests start the real application on its own thread and then run work on the FX thread.
 * launch starts it, polls with await until a window exists, and returns that window's scene. call
 * and run queue a task with Platform.runLater and block up to 10 seconds for its result.
 */
package pro.gravit.launcher.gui.core;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the program as its main does and runs test code on the FX thread.
 */
public final class FxTestHelper {
    private FxTestHelper() {
    }

    /**
     * Launches JavaFXApplication with these arguments and returns its window's scene.
     */
    public static Scene launch(String... args) throws Exception {
        // Application.launch blocks until the program exits, so it runs on its own daemon thread,
        // which never holds the test JVM open.
        Thread launcher = new Thread(() -> Application.launch(JavaFXApplication.class, args));
        launcher.setDaemon(true);
        launcher.start();
        await(() -> {
            try {
                return call(() -> !Window.getWindows().isEmpty());
            } catch (IllegalStateException notStartedYet) {
                return false;
            }
        });
        // The first window is taken to be the launcher's primary stage.
        return call(() -> ((Stage) Window.getWindows().get(0)).getScene());
    }

    public static <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // A failure inside the task comes back as ExecutionException; a task still unfinished
        // after 10 seconds gives TimeoutException.
        return future.get(10, TimeUnit.SECONDS);
    }

    public static void run(Runnable task) throws Exception {
        call(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Waits up to 10 s for the condition, failing the test when it never holds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            // Polls every 20 ms; the condition runs on the calling thread, not the FX thread.
            Thread.sleep(20);
        }
    }
}
