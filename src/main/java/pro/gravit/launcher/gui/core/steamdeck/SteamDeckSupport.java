package pro.gravit.launcher.gui.core.steamdeck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.gui.core.JavaFXApplication;
import pro.gravit.launcher.gui.core.impl.FxStage;
import pro.gravit.utils.helper.JVMHelper;

/**
 * Steam Deck (SteamOS) support for the JavaFX launcher interface.
 * <p>
 * <ul>
 *     <li>the joystick and the D-pad are bridged to <b>keyboard focus moves</b>,
 *         activation and back navigation ({@link GamepadNavigation}, {@link JoystickPoller});</li>
 *     <li>on-screen keyboard is triggered whenever a text field becomes
 *         focused ({@link SteamOsKeyboard});</li>
 *     <li>the scene root gets the {@code deck-mode} style class.</li>
 * </ul>
 * </p>
 */
public final class SteamDeckSupport {
    private static final Logger logger = LoggerFactory.getLogger(SteamDeckSupport.class);
    public static final String DECK_STYLE_CLASS = "deck-mode";

    /**
     * null means not resolved yet. Racing first calls may each run detect; the last write wins.
     */
    private static volatile Boolean detected;

    private SteamDeckSupport() {
    }

    /**
     * Resolve and cache the detection result.
     *
     * @param args launcher arguments, may contain {@code --steamdeck}
     */
    public static boolean isSteamDeck(List<String> args) {
        // args are consulted only on the first call. Later calls return the cached value whatever
        // is passed.
        Boolean value = detected;
        if (value == null) {
            value = detect(args);
            detected = value;
        }
        return value;
    }

    private static boolean detect(List<String> args) {
        // The system property overrides every other check. Any value except "true"
        // (case-insensitive) forces detection off.
        String property = System.getProperty("launcher.steamdeck");
        if (property != null) {
            return Boolean.parseBoolean(property);
        }
        if (args != null && args.contains("--steamdeck")) {
            return true;
        }
        if ("1".equals(System.getenv("SteamDeck")) || "1".equals(System.getenv("SteamOS"))) {
            return true;
        }
        if (System.getenv("GAMESCOPE_WAYLAND_DISPLAY") != null
                || "gamescope".equalsIgnoreCase(System.getenv("XDG_CURRENT_DESKTOP"))) {
            return true;
        }
        return isSteamOsRelease();
    }

    private static boolean isSteamOsRelease() {
        if (JVMHelper.OS_TYPE != JVMHelper.OS.LINUX) {
            return false;
        }
        try {
            Path path = Path.of("/etc/os-release");
            if (!Files.isReadable(path)) {
                return false;
            }
            for (String line : Files.readAllLines(path)) {
                // Quotes are stripped and case is lowered so ID="SteamOS" and ID=steamos both
                // match.
                String normalized = line.trim().replace("\"", "").toLowerCase();
                if (normalized.equals("id=steamos") || normalized.equals("variant_id=steamdeck")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            logger.debug("Failed to read /etc/os-release", e);
        }
        return false;
    }

    /**
     * Apply Steam Deck accommodations to the stage's scene.
     */
    public static void attach(JavaFXApplication application, FxStage stage) {
        Scene scene = stage.getStage().getScene();
        // Checked first so repeated attach does not duplicate the style class.
        if (!scene.getRoot().getStyleClass().contains(DECK_STYLE_CLASS)) {
            scene.getRoot().getStyleClass().add(DECK_STYLE_CLASS);
        }
        new SteamOsKeyboard(application).attach(scene);
        new GamepadNavigation(stage).attach(scene);
        // The joystick reader runs only on Linux. Set launcher.steamdeck.gamepad=false to keep
        // keyboard-style navigation without it.
        if (JVMHelper.OS_TYPE == JVMHelper.OS.LINUX
                && Boolean.parseBoolean(System.getProperty("launcher.steamdeck.gamepad", "true"))) {
            new JoystickPoller(stage).start();
        }
        logger.info("Steam Deck mode enabled");
    }
}
