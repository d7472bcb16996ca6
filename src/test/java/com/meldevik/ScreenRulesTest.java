/*
 * Drives the settings and roster screens through a Game made in a temporary folder: it presses
 * keys, clicks widgets by their labels, and calls the screen's input methods at given coordinates.
 * It then checks widget positions, drawn text, tracker verdicts and the saved config file.
 */
package com.meldevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1657;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings screen's popup, scrolling and controls, the roster's delete, clear and scroll, and saving. */
class ScreenRulesTest {
    @TempDir
    Path dir;

    @Test
    void theHelpPopupSwallowsClicksScrollingAndKeysUntilGotItEscOrEnter() throws Exception {
        Game g = new Game(dir);
        g.key(344);
        class_437 screen = g.client.field_1755;
        // The popup's drawn text includes the Reach heading in yellow bold.
        g.click("?");
        assertTrue(g.frame().contains("[YELLOW, BOLD]Reach"));
        // While the popup shows, the click at (352, 200), the scroll and the opening key all leave
        // the same screen open, with the list still at its top, where Reach hacks sits at Y 40.
        screen.method_25402(352, 200, 0);
        screen.method_25401(200, 100, 0, -1);
        g.key(344);
        assertEquals(screen, g.client.field_1755);
        // This key closes the popup but not the screen.
        g.key(256);
        assertEquals(screen, g.client.field_1755);
        assertEquals(40, g.widget("Reach hacks").getY());
        assertTrue(g.widget("Reach hacks").field_22764);
        g.click("?");
        // The other closing key does the same.
        g.key(257);
        assertTrue(g.widget("Reach hacks").field_22764);
        g.click("?");
        // Got it is looked up among the texts of a fresh render, and the click lands one pixel
        // inside its origin.
        class_332.Drawn ok = g.client.render().drawn.stream()
                .filter(d -> "[WHITE]Got it".equals(d.text())).findFirst().orElseThrow();
        screen.method_25402(ok.x() + 1, ok.y() + 1, 0);
        assertTrue(g.widget("Reach hacks").field_22764);
    }

    @Test
    void theSettingsListScrollsByWheelAndScrollbar() throws Exception {
        Game g = new Game(dir);
        g.key(344);
        class_437 screen = g.client.field_1755;
        // Flag above starts outside the visible rows and shows only once the list is scrolled to
        // its end.
        assertFalse(g.widget("Flag above").field_22764);
        screen.method_25401(200, 100, 0, -1);
        // One step of -1 moves the rows up by 20 pixels, so 40 becomes 20.
        assertEquals(20, g.widget("Reach hacks").getY());
        screen.method_25401(200, 100, 0, -10);
        // Ten more steps would reach 20 - 200 = -180, but the list stops at its end, -26, so the
        // full scroll range is 66 pixels.
        assertEquals(-26, g.widget("Reach hacks").getY());
        assertTrue(g.widget("Flag above").field_22764);
        g.frame();
        // At x 352, the scrollbar column, a click near the top returns the list to Y 40. A
        // 188-pixel drag down to y 210 then takes it back to -26.
        screen.method_25402(352, 22, 0);
        assertEquals(40, g.widget("Reach hacks").getY());
        screen.method_25403(352, 210, 0, 0, 188);
        screen.method_25406(352, 210, 0);
        assertEquals(-26, g.widget("Reach hacks").getY());
        // After the release, a drag back up no longer moves the list.
        screen.method_25403(352, 22, 0, 0, -188);
        assertEquals(-26, g.widget("Reach hacks").getY());
    }

    @Test
    void theSliderSnapsToTenthsAndTheStyleCyclesAndDoneSaves() throws Exception {
        Game g = new Game(dir);
        g.key(344);
        g.client.field_1755.method_25401(200, 100, 0, -10);
        class_339 slider = g.widget("Reach limit");
        // The press lands 52% of the way along the slider, measured inside a 4-pixel margin at
        // each end, and the shown value is snapped to tenths.
        g.client.field_1755.method_25402(slider.getX() + 4 + 0.52 * (slider.getWidth() - 8), slider.getY() + 1, 0);
        assertEquals("Reach limit: 4.6 blocks", slider.getMessage().getString());
        // Dragging far past the right end holds the value at its top, 6.0.
        g.client.field_1755.method_25403(1000, slider.getY() + 1, 0, 500, 0);
        assertEquals("Reach limit: 6.0 blocks", slider.getMessage().getString());
        // Each click finds the button by its current label. So four presses walk banner to chat,
        // chat to silent, silent to banner and banner to chat, which is saved as CHAT.
        g.click("Warnings: big screen banner");
        g.click("Warnings: private chat message");
        g.click("Warnings: silent (log only)");
        g.click("Warnings: big screen banner");
        // Done closes the screen and writes both values to the file.
        g.click("Done");
        assertNull(g.client.field_1755);
        assertTrue(g.configFile().contains("\"reachThreshold\": 6.0"));
        assertTrue(g.configFile().contains("\"warningMode\": \"CHAT\""));
    }

    @Test
    void aSaveReplacesAStaleTmpFileAndAnEmptyOrLowConfigIsFixedOnRead() throws Exception {
        // A stored 2.0 is read back as 3.0.
        new Game(dir, "{\"reachThreshold\": 2.0}");
        assertEquals(3.0, MeldeVikConfig.get().reachThreshold);
        // With a leftover tmp file present, an empty config is rewritten holding 3.2, and the save
        // from Done leaves no tmp file behind.
        Files.writeString(dir.resolve("meldevik.json.tmp"), "stale");
        Game g = new Game(dir, "");
        assertTrue(g.configFile().contains("\"reachThreshold\": 3.2"));
        g.key(344);
        g.click("Done");
        assertFalse(Files.exists(dir.resolve("meldevik.json.tmp")));
    }

    @Test
    void theRosterDeletesOneForgetsAllAndScrolls() throws Exception {
        Game g = new Game(dir);
        class_1657[] players = new class_1657[8];
        // Eight players are flagged with values 0.0, 0.5 and so on up to 3.5 (i / 2.0).
        for (int i = 0; i < 8; i++) players[i] = g.flagReach("P" + i, i / 2.0);
        g.key(74);
        class_437 screen = g.client.field_1755;
        // Two steps down hide Copy, and two steps back show it again before the click.
        screen.method_25401(200, 100, 0, -2);
        assertFalse(g.widget("Copy").field_22764);
        screen.method_25401(200, 100, 0, 2);
        // The first ✖ removes P0 only, while P1 keeps its SUSPECTED verdict.
        g.click("✖");
        assertNull(MeldeVikTracker.get(players[0].method_5667()));
        assertEquals(MeldeVikTracker.Verdict.SUSPECTED, g.verdict(players[1]));
        // Once deleted, P0 is tracked anew and starts at CLEAR, not at its old verdict.
        g.hitsAt(g.me, players[0], 0, 1);
        assertEquals(MeldeVikTracker.Verdict.CLEAR, g.verdict(players[0]));
        // Clear log empties the roster, and P1's tab name goes back to the plain name.
        g.click("Clear log");
        assertTrue(g.frame().contains("[GRAY]No one has been flagged this session."));
        assertEquals("P1", g.tabName(players[1]));
        // The closing key shuts the roster screen.
        g.key(256);
        assertNull(g.client.field_1755);
    }
}
