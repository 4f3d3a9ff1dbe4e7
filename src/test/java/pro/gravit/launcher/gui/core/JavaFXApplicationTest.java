/*
 * Starts the program with --steamdeck and checks the scene root carries the deck style class
 * exactly once, so deck setup cannot have been applied twice.
 */
package pro.gravit.launcher.gui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import javafx.scene.Scene;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.gui.core.steamdeck.SteamDeckSupport;

class JavaFXApplicationTest {
    @Test
    void startWithSteamdeckArgumentMarksTheRootOnce() throws Exception {
        Scene scene = FxTestHelper.launch("--steamdeck");
        assertEquals(1, FxTestHelper.call(() ->
                Collections.frequency(scene.getRoot().getStyleClass(), SteamDeckSupport.DECK_STYLE_CLASS)));
    }
}
