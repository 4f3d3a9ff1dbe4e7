/*
 * Reads an SVG resource as UTF-8 text, pulls the first `<path>` outline out with regular
 * expressions, and scales it into a fixed-size square pane. The pane is built first, so every exit
 * path returns a pane of the requested size, either empty or holding the icon.
 */
package pro.gravit.launcher.gui.core.utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Group;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

import pro.gravit.launcher.gui.core.JavaFXApplication;
import pro.gravit.utils.helper.IOHelper;

public final class SvgIconLoader {
    /**
     * The `\s` before `d=` keeps attributes that merely end in "d", such as `id=`, from matching.
     * Only double-quoted values are captured.
     */
    private static final Pattern PATH = Pattern.compile("<path[^>]*\\sd=\"([^\"]+)\"");
    private static final Pattern VIEWBOX = Pattern.compile("viewBox=\"([^\"]+)\"");

    private SvgIconLoader() {
    }

    /**
     * Берёт первый {@code <path>} из SVG-ресурса и масштабирует его под размер по viewBox.
     * При любой ошибке возвращает пустую панель заданного размера.
     */
    public static Region load(JavaFXApplication application,
                              String resourcePath,
                              double size,
                              Paint fill) {
        // Min, pref and max are all set to the same size, so layout cannot stretch or shrink the
        // icon.
        StackPane icon = new StackPane();
        icon.setMinSize(size, size);
        icon.setPrefSize(size, size);
        icon.setMaxSize(size, size);

        try {
            URL url = application.tryResource(resourcePath);
            if (url == null) {
                return icon;
            }
            String svg;
            try (InputStream input = IOHelper.newInput(url)) {
                svg = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }

            Matcher pathMatcher = PATH.matcher(svg);
            if (!pathMatcher.find()) {
                return icon;
            }

            SVGPath shape = new SVGPath();
            shape.setContent(pathMatcher.group(1));
            shape.setFill(fill != null ? fill : Color.WHITE);

            // A 24×24 box is assumed when there is no viewBox or it does not split into exactly
            // four numbers.
            double viewWidth = 24;
            double viewHeight = 24;
            Matcher viewBoxMatcher = VIEWBOX.matcher(svg);
            if (viewBoxMatcher.find()) {
                String[] parts = viewBoxMatcher.group(1).trim().split("\\s+");
                if (parts.length == 4) {
                    // Only the width and height parts are read; the min-x and min-y offsets are
                    // ignored.
                    viewWidth = Double.parseDouble(parts[2]);
                    viewHeight = Double.parseDouble(parts[3]);
                }
            }

            // Dividing by the larger side keeps the aspect ratio. For example, size 16 with
            // viewBox "0 0 24 24" gives a scale of about 0.667.
            double scale = size / Math.max(viewWidth, viewHeight);
            Group group = new Group(shape);
            group.setScaleX(scale);
            group.setScaleY(scale);

            icon.getChildren().add(group);
            return icon;
        } catch (Throwable ignored) {
            return icon;
        }
    }
}
