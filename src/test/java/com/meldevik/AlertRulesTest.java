/*
 * Checks what follows once a detector fires: the alert cooldown and chat wording, the tracker's
 * verdict and timeline, the HUD banner layout, the tab badge and the head marker. Each test builds
 * a fresh Game in a temp config directory, usually flags a player through flagReach (three hits
 * from 4.7 blocks), then reads chat, frame texts, the tab name or the tracker entry.
 */
package com.meldevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alert cooldown and wording, the tracker, the HUD banner, the tab badge and the head markers. */
class AlertRulesTest {
    /**
     * JUnit gives each test its own empty directory, which Game uses as the config directory.
     */
    @TempDir
    Path dir;

    /**
     * After the Reach flag, P is turned to yaw 0, facing away where player() had set 180, and four
     * more hits add No-look hit and raise P to CHEATER; the second chat alert is held until 100
     * ticks after the first.
     */
    @Test
    void alertsWaitOut100TicksPerPlayerWhileTheTrackerTakesEveryFlag() throws Exception {
        Game g = new Game(dir, "{\"warningMode\": \"CHAT\"}");
        class_1657 p = g.flagReach("P", 0);
        // Taken as one below the clock after the third Reach hit; the test treats it as the first
        // alert's tick.
        long alerted = g.world.time - 1;
        p.look(0, 0);
        g.tick(5);
        g.hitsAt(g.me, p, 0, 1, 2, 3);
        assertEquals(MeldeVikTracker.Verdict.CHEATER, g.verdict(p));
        assertEquals("[RED, BOLD]■ P", g.tabName(p));
        g.tickTo(alerted + 99);
        assertEquals(1, g.chat().size());
        g.tick(1);
        assertEquals("[GRAY][MeldeVik] [WHITE, BOLD]P [RED, BOLD]cheater [RED]KillAura", g.chat().get(1));
    }

    /**
     * With the clock moved to 0 before flagging, the first alert is not sent at once but on the
     * tick the clock reaches 100.
     */
    @Test
    void aPlayersFirstAlertWaitsUntilTheWorldClockReaches100() throws Exception {
        Game g = new Game(dir, "{\"warningMode\": \"CHAT\"}");
        g.world.time = 0;
        class_1657 p = g.flagReach("P", 0);
        assertEquals(MeldeVikTracker.Verdict.SUSPECTED, g.verdict(p));
        g.tickTo(99);
        assertEquals(List.of(), g.chat());
        g.tick(1);
        assertEquals(1, g.chat().size());
    }

    /**
     * Three far hits, then four that are both far and no-look, leave one timeline event per label,
     * and 110 idle ticks do not lower CHEATER.
     */
    @Test
    void theTrackerNeverDowngradesAndLogsOneEventPerLabelPerBurst() throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.flagReach("P", 0);
        p.look(0, 0);
        g.tick(5);
        g.hitsAt(g.me, p, 0, 1, 2, 3);
        g.tick(110);
        MeldeVikTracker.Entry e = MeldeVikTracker.get(p.method_5667());
        assertEquals(MeldeVikTracker.Verdict.CHEATER, e.verdict);
        assertEquals(List.of("Reach", "No-look hit"), e.timeline.stream().map(FlagEvent::label).toList());
        assertEquals(2, e.peakFlagCount);
        // 4.70 is P's distance of 5 less the 0.3 box edge.
        assertTrue(e.lastReason.startsWith("reach ~4.70m; hits landing while not looking"));
    }

    /**
     * Seven players flagged in turn at x 0.5 to 3.5; P1, the oldest, drops off the six-line
     * banner, so P2's line is on top.
     */
    @Test
    void theHudBannerIsCentredFromAQuarterDownAndKeepsTheNewestSixLines() throws Exception {
        Game g = new Game(dir);
        for (int i = 1; i <= 7; i++) g.flagReach("P" + i, i / 2.0);
        List<class_332.Drawn> lines = g.client.render().drawn.stream()
                .filter(d -> d.text() != null && d.text().contains("suspected")).toList();
        assertEquals(6, lines.size());
        assertTrue(lines.get(0).text().startsWith("[WHITE, BOLD]P2 "));
        // Lines are centred on a 427-pixel width at 6 pixels per plain character: the 18-character
        // "P2 suspected Reach" gives (427 − 108) / 2 = 159; lines start at y 60 and step 12.
        assertEquals(List.of((427 - "P2 suspected Reach".length() * 6) / 2, 60, 72),
                List.of(lines.get(0).x(), lines.get(0).y(), lines.get(1).y()));
    }

    /**
     * Banner and roster (key 74) show only the pseudonym, yet the roster's Copy button puts the
     * real name on the clipboard.
     */
    @Test
    void anonymousModeShowsAPseudonymButCopiesTheRealName() throws Exception {
        Game g = new Game(dir, "{\"anonymousMode\": true}");
        class_1657 p = g.flagReach("P", 0);
        String pseudonym = MeldeVikTracker.pseudonym(p.method_5667());
        assertTrue(g.frame().stream().anyMatch(l -> l.startsWith("[WHITE, BOLD]" + pseudonym + " ")));
        g.key(74);
        assertTrue(g.frame().contains("[WHITE, BOLD]" + pseudonym));
        g.click("Copy");
        assertEquals("P", g.client.field_1774.getClipboard());
    }

    @Test
    void silentModeOnlyLogs() throws Exception {
        // System.err is swapped for a buffer to read the log line, and restored in finally even
        // when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Game g = new Game(dir, "{\"warningMode\": \"SILENT\", \"worldMarkerEnabled\": false}");
            g.flagReach("P", 0);
            assertEquals(List.of(), g.frame());
            assertEquals(List.of(), g.chat());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[MeldeVik] P suspected Reach (1 flags)"));
    }

    /**
     * The marker depends on the local player's facing, on P's distance (95.9 shows, 96 does not)
     * and on a solid block between the two at (0, 1, 2).
     */
    @Test
    void headMarkersNeedTheHudALineOfSightAndAPlayerInViewWithin96Blocks() throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.flagReach("P", 0);
        g.me.look(180, 0);
        assertFalse(g.frame().contains("[BOLD]Suspected"));
        g.me.look(0, 0);
        p.setPos(0, 0, 95.9);
        assertTrue(g.frame().contains("[BOLD]Suspected"));
        p.setPos(0, 0, 96);
        assertFalse(g.frame().contains("[BOLD]Suspected"));
        p.setPos(0, 0, 5);
        g.world.setSolidBlock(0, 1, 2);
        assertFalse(g.frame().contains("[BOLD]Suspected"));
    }
}
