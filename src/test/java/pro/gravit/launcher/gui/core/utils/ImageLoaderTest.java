/*
 * Exercises ImageLoader.loadAsync against a local HTTP server that serves classpath test resources
 * by request path. A successful load must call back on the FX thread with an image that finishes
 * loading at 5 by 3 with the blue pixel at (2, 1); this holds for both WebP and PNG. Blank URLs,
 * 404 responses and undecodable bytes must never call back at all.
 */
package pro.gravit.launcher.gui.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pro.gravit.launcher.gui.core.FxTestHelper;

/**
 * Serves the test resources over HTTP on 127.0.0.1; images/blue.* are 5x3 pixels of #3366CC.
 */
class ImageLoaderTest {
    private static final int BLUE = 0xFF3366CC;
    private static HttpServer server;
    private static String base;
    private final HttpClient client = HttpClient.newHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void start() throws Exception {
        // Starts the JavaFX toolkit without an Application, which both the callbacks and Image
        // need.
        Platform.startup(() -> {
        });
        // Port 0 lets the system choose a free port; base is read from the bound address after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath leaves out the query, so ?v=2 does not affect lookup; the leading slash
            // makes the resource path absolute, and both exchange and stream close even on a 404.
            try (exchange; InputStream resource = ImageLoaderTest.class.getResourceAsStream(exchange.getRequestURI().getPath())) {
                if (resource == null) {
                    // A length of -1 sends no response body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = resource.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private Image load(String url) throws Exception {
        CompletableFuture<Image> loaded = new CompletableFuture<>();
        ImageLoader.loadAsync(client, executor, url, 0, 0, image -> {
            // A failing assertion here would throw on the FX thread and never complete the future,
            // so the test would then fail on the 10-second get.
            assertTrue(Platform.isFxApplicationThread());
            loaded.complete(image);
        });
        Image image = loaded.get(10, TimeUnit.SECONDS);
        // Image can load in the background, so size and pixels are read only after progress
        // reaches 1.0.
        FxTestHelper.await(() -> image.getProgress() == 1.0);
        assertEquals(5, image.getWidth());
        assertEquals(3, image.getHeight());
        // BLUE is #3366CC with full alpha, as getArgb returns it.
        assertEquals(BLUE, image.getPixelReader().getArgb(2, 1));
        return image;
    }

    @Test
    void webpIsFetchedAndDecoded() throws Exception {
        load(base + "/images/blue.webp?v=2");
    }

    @Test
    void otherFormatsGoThroughJavaFx() throws Exception {
        load(base + "/images/blue.png");
    }

    @Test
    void blankUrlFailedRequestAndUndecodableBytesNeverCallBack() throws Exception {
        List<Image> called = new CopyOnWriteArrayList<>();
        for (String url : List.of(" ", base + "/images/missing.webp", base + "/images/broken.webp")) {
            ImageLoader.loadAsync(client, executor, url, 0, 0, called::add);
        }
        // The executor runs one task at a time: once this one ran, so did the loads, and anything
        // they handed to the FX thread runs before the next call there.
        executor.submit(() -> {
        }).get(10, TimeUnit.SECONDS);
        assertEquals(List.of(), FxTestHelper.call(() -> called));
    }
}
