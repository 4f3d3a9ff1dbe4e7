/*
 * Checks SvgIconLoader.load. The icon is a Region holding a Group around an SVGPath with the
 * file's path data and the given fill, scaled evenly by size over the larger viewBox side. A
 * missing resource yields an empty Region that still has the requested size.
 */
package pro.gravit.launcher.gui.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.Group;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.gui.core.JavaFXApplication;

class SvgIconLoaderTest {
    /**
     * The instance is only passed to load as the resource source; it is never started.
     */
    private final JavaFXApplication application = new JavaFXApplication();

    @Test
    void pathIsScaledBySizeOverTheLargerViewBoxSide() {
        Region icon = SvgIconLoader.load(application, "icons/wide.svg", 16, Color.RED);
        Group group = (Group) icon.getChildrenUnmodifiable().get(0);
        SVGPath path = (SVGPath) group.getChildren().get(0);
        assertEquals("M0 0h48v24H0z", path.getContent());
        assertEquals(Color.RED, path.getFill());
        // The shape is 48 wide and 24 high, so size 16 gives 16 / 48 on both axes, keeping the
        // aspect ratio.
        assertEquals(16.0 / 48, group.getScaleX());
        assertEquals(16.0 / 48, group.getScaleY());
        assertEquals(16, icon.getPrefWidth());
    }

    @Test
    void missingResourceGivesTheEmptyRegionOfThatSize() {
        Region icon = SvgIconLoader.load(application, "icons/missing.svg", 16, Color.RED);
        assertEquals(List.of(), icon.getChildrenUnmodifiable());
        assertEquals(16, icon.getPrefWidth());
        assertEquals(16, icon.getPrefHeight());
    }
}
