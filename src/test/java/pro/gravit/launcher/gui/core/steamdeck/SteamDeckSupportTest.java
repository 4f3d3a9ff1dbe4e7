/*
 * Checks how deck mode is decided: the launcher.steamdeck system property overrides the
 * --steamdeck argument, and the argument alone turns it on. Before each test, the cached static
 * detected field is reset by reflection and the property cleared, so no test sees another's
 * result.
 */
package pro.gravit.launcher.gui.core.steamdeck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SteamDeckSupportTest {
    @BeforeEach
    void forgetDetection() throws Exception {
        Field detected = SteamDeckSupport.class.getDeclaredField("detected");
        detected.setAccessible(true);
        // The field is static, so the instance argument is null.
        detected.set(null, null);
        System.clearProperty("launcher.steamdeck");
    }

    @Test
    void propertyBeatsTheArgument() {
        System.setProperty("launcher.steamdeck", "false");
        assertFalse(SteamDeckSupport.isSteamDeck(List.of("--steamdeck")));
    }

    @Test
    void argumentTurnsItOn() {
        assertTrue(SteamDeckSupport.isSteamDeck(List.of("--steamdeck")));
    }
}
