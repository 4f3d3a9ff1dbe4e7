package pro.gravit.launcher.gui.core.utils;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

/**
 * Асинхронная загрузка изображений в FX Image.
 * <p>
 * {@code javafx.scene.image.Image} умеет грузить PNG/JPEG/GIF/BMP/WBMP нативно и
 * асинхронно, но <b>не WebP</b>. Здесь обычная загрузка идёт через
 * {@code new Image(url, true)}; WebP распознаётся эвристикой по расширению и
 * декодируется ImageIO с {@code WebPImageReaderSpi} из twelvemonkeys. Декодированный
 * {@link BufferedImage} переливается в {@link WritableImage} и отдаётся в FX-поток.
 * Всё без подключения CSS/FXML — изображение остаётся обычным {@code Image}.
 */
public final class ImageLoader {
    private static volatile boolean webpRegistered;

    private ImageLoader() {
    }

    /**
     * Double-checked locking: the volatile flag lets the unsynchronized read see a finished
     * registration, so the provider is registered at most once per class loader.
     */
    private static void ensureWebpPlugin() {
        if (webpRegistered) {
            return;
        }
        synchronized (ImageLoader.class) {
            if (webpRegistered) {
                return;
            }
            try {
                IIORegistry.getDefaultInstance().registerServiceProvider(new WebPImageReaderSpi());
            } catch (Throwable ignored) {
            }
            // The flag is set even if registration threw, so a failed registration is never
            // retried.
            webpRegistered = true;
        }
    }

    /**
     * Асинхронно загружает изображение по URL и отдаёт его в FX-поток.
     *
     * @param client   HTTP-клиент (для WebP-фетча).
     * @param executor пул background-задач (для фетча/декода).
     * @param url      адрес изображения.
     * @param width    желаемая ширина (для обычного пути задаётся в Image); 0 — без ресайза.
     * @param height   желаемая высота; 0 — без ресайза.
     * @param onLoaded колбэк с готовым Image (вызывается в FX-потоке).
     */
    public static void loadAsync(HttpClient client,
                                 Executor executor,
                                 String url,
                                 double width,
                                 double height,
                                 Consumer<Image> onLoaded) {
        if (url == null || url.isBlank()) {
            return;
        }
        if (!isWebp(url)) {
            // Resizing happens only when both sides are positive; the ratio is preserved,
            // smoothing is on, and the image loads in the background.
            Image image = width > 0 && height > 0
                    ? new Image(url, width, height, true, true, true)
                    : new Image(url, true);
            // Because loading is in the background, the callback may receive this Image before its
            // pixels are ready.
            Platform.runLater(() -> onLoaded.accept(image));
            return;
        }
        ensureWebpPlugin();
        executor.execute(() -> {
            try {
                // This is a blocking send, so it occupies an executor thread until the whole body
                // is read.
                HttpResponse<byte[]> response = client.send(
                        HttpRequest.newBuilder(URI.create(url))
                                .header("User-Agent", "GravitLauncher-RuntimeModule/1.0")
                                .GET()
                                .build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // Only 2xx passes: 200 / 100 is 2, while 304 gives 3 and 404 gives 4. On any other
                // status or exception, the callback is never invoked.
                if (response.statusCode() / 100 != 2) {
                    return;
                }
                // ImageIO returns null when no registered reader recognizes the bytes.
                BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(response.body()));
                if (bufferedImage == null) {
                    return;
                }
                Image image = toFxImage(bufferedImage);
                Platform.runLater(() -> onLoaded.accept(image));
            } catch (Throwable ignored) {
            }
        });
    }

    private static boolean isWebp(String url) {
        String path = url.toLowerCase(Locale.ROOT);
        // The query is cut before the extension check, so "a.WEBP?v=2" counts as WebP.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".webp");
    }

    private static Image toFxImage(BufferedImage bufferedImage) {
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        WritableImage writable = new WritableImage(width, height);
        PixelWriter writer = writable.getPixelWriter();
        // One default-sRGB ARGB int per pixel with scansize equal to width, matching IntArgb
        // below. A 512x512 image needs 262,144 ints.
        int[] rgb = bufferedImage.getRGB(0, 0, width, height, null, 0, width);
        writer.setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), rgb, 0, width);
        return writable;
    }
}
