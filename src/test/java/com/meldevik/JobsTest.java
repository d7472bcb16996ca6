/*
 * Runs one end-to-end scenario per job of the mod: start-up files and key bindings, each
 * detector's basic flag, and the chat, tab-list and head-marker outputs. It also covers the
 * settings screen, the roster, config clamping and recovery, and forgetting players on disconnect.
 * Each test drives a fresh Game as the game would, then checks what is drawn, written, copied or
 * tracked.
 */
package com.meldevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1657;
import net.minecraft.class_304;
import net.minecraft.class_339;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job of JOBS.md, each through the mod as the stand-in host loads and drives it. */
class JobsTest {
    @TempDir
    Path dir;

    /**
     * Parses a classpath resource as a JSON object; a missing resource fails the test.
     */
    private static JsonObject json(String resource) {
        return JsonParser.parseReader(new InputStreamReader(JobsTest.class.getResourceAsStream(resource)))
                .getAsJsonObject();
    }

    /**
     * True when some single line contains every one of parts.
     */
    private static boolean has(List<String> lines, String... parts) {
        return lines.stream().anyMatch(l -> List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void j01StartWritesDefaultsRegistersKeysAndListsTheMixins() throws Exception {
        assertTrue(new Game(dir).configFile().contains("\"reachThreshold\": 3.2"));
        JsonObject lang = json("/assets/meldevik/lang/en_us.json");
        List<class_304> keys = KeyBindingHelper.REGISTERED;
        // The mod's two bindings are read from the end of the registered list, menu before roster.
        class_304 menu = keys.get(keys.size() - 2), roster = keys.get(keys.size() - 1);
        assertEquals(List.of("key.meldevik.menu", 344, "key.meldevik.roster", 74),
                List.of(menu.getTranslationKey(), menu.getCode(), roster.getTranslationKey(), roster.getCode()));
        for (class_304 key : List.of(menu, roster)) {
            assertEquals("category.meldevik", key.getCategory());
            assertTrue(lang.has(key.getTranslationKey()) && lang.has(key.getCategory()));
        }
        assertEquals(4, json("/meldevik.mixins.json").getAsJsonArray("client").size());
    }

    /**
     * Remote is 4.7 blocks off, over the 3.2 default, so three hits make it SUSPECTED.
     */
    @Test
    void j02ReachFromOutOfReachThreeTimesIsFlaggedOnTheHud() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.player("Remote", 0, 5);
        g.tick(1);
        for (int i = 0; i < 3; i++) g.hit(g.me, remote);
        assertEquals(MeldeVikTracker.Verdict.SUSPECTED, g.verdict(remote));
        assertTrue(has(g.frame(), "Remote ", "[YELLOW, BOLD]suspected ", "Reach"));
    }

    @Test
    void j03FourNoLookHitsGiveKillAura() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.player("Remote", 0, 3);
        // Yaw 0 turns Remote away. At 2.7 blocks the hits stay under the reach threshold, so the
        // newest label is No-look hit, shown on the HUD as KillAura.
        remote.look(0, 0);
        g.tick(1);
        for (int i = 0; i < 4; i++) g.hit(g.me, remote);
        assertEquals("No-look hit", MeldeVikTracker.get(remote.method_5667()).timeline.peekLast().label());
        assertTrue(has(g.frame(), "suspected", "KillAura"));
    }

    @Test
    void j04AimSnapsAndTargetSwitchingWhileEngaged() throws Exception {
        Game g = new Game(dir);
        class_1657 snapper = g.player("Snapper", 0, 3);
        class_1657 switcher = g.player("Switcher", 2, 3);
        // Twenty-five ticks give both players rotation history. Snapper then turns ±120 twice and
        // Switcher ±60 three times, one turn per tick.
        g.tick(25);
        g.hit(g.me, snapper);
        g.hit(g.me, switcher);
        for (float turn : new float[] {120, -120}) {
            snapper.look(snapper.yaw + turn, 0);
            g.tick(1);
        }
        for (float turn : new float[] {60, -60, 60}) {
            switcher.look(switcher.yaw + turn, 0);
            g.tick(1);
        }
        assertTrue(MeldeVikTracker.get(snapper.method_5667()).lastReason.contains("aim snaps"));
        assertTrue(MeldeVikTracker.get(switcher.method_5667()).lastReason.contains("target-switching"));
    }

    @Test
    void j05CritsFromTheGroundGiveFakeCrit() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.player("Remote", 0, 2);
        g.tick(1);
        for (int i = 0; i < 3; i++) g.critHit(remote);
        assertTrue(has(g.frame(), "Remote", "suspected", "Crits"));
    }

    @Test
    void j06FullChargeHitsThatDoNotMoveTheTargetGiveAntiKnockback() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.player("Remote", 0, 2);
        g.tick(1);
        for (int i = 0; i < 3; i++) {
            // Remote is never moved, so no hit knocks it back.
            g.client.attack(remote);
            g.tick(4);
        }
        assertTrue(has(g.frame(), "Remote", "suspected", "Anti-KB"));
    }

    @Test
    void j07TotemBackInTheOffhandRightAfterTwoPopsGivesAutoTotem() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.player("Remote", 0, 2);
        g.tick(1);
        for (int i = 0; i < 2; i++) g.totemPop(remote, true, 3);
        assertTrue(has(g.frame(), "Remote", "suspected", "Auto-totem"));
    }

    @Test
    void j08FreezeThenCatchUpThreeTimesGivesBlinkOnceEnabled() throws Exception {
        Game g = new Game(dir, "{\"blinkEnabled\": true}");
        class_1657 remote = g.player("Remote", 0, 2);
        g.tick(1);
        for (int i = 0; i < 3; i++) {
            // Remote stands still 20 ticks, then jumps 13 blocks; the HUD names this flag Fake
            // lag.
            g.tick(20);
            remote.setPos(remote.x + 13, 0, remote.z);
            g.tick(6);
        }
        assertTrue(has(g.frame(), "Remote", "suspected", "Fake lag"));
    }

    @Test
    void j09ThirdPartyFightsAreJudgedOnTheVictimsHitboxes() throws Exception {
        Game g = new Game(dir);
        // The attacker is 5 blocks from the victim, 4.4 after the 0.3 box edge and the 0.3
        // third-party margin, over 3.2; the victim, only ever hit, stays CLEAR.
        class_1657 attacker = g.player("Attacker", 10, 5);
        class_1657 victim = g.player("Victim", 10, 0);
        g.tick(2);
        for (int i = 0; i < 3; i++) g.hit(victim, attacker);
        assertEquals(MeldeVikTracker.Verdict.SUSPECTED, g.verdict(attacker));
        assertEquals(MeldeVikTracker.Verdict.CLEAR, g.verdict(victim));
    }

    @Test
    void j10AlertsGoToChatAsTheWarningStyleSays() throws Exception {
        Game g = new Game(dir, "{\"warningMode\": \"CHAT\"}");
        class_1657 remote = g.flagReach("Remote", 0);
        // Suspected players get yellow name parts in chat, cheaters red.
        assertEquals(List.of("[GRAY][MeldeVik] [WHITE, BOLD]Remote [YELLOW, BOLD]suspected [YELLOW]Reach"), g.chat());
    }

    @Test
    void j11TabListBadgesFlaggedPlayersOnly() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.player("Remote", 0, 5);
        // Bystander is never hit, so its tab name stays plain.
        class_1657 bystander = g.player("Bystander", 2, 1);
        g.tick(1);
        for (int i = 0; i < 3; i++) g.hit(g.me, remote);
        assertEquals("[YELLOW, BOLD]■ Remote", g.tabName(remote));
        assertEquals("Bystander", g.tabName(bystander));
    }

    @Test
    void j12HeadMarkerIsDrawnAboveAFlaggedPlayerInView() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.flagReach("Remote", 0);
        assertTrue(g.frame().contains("[BOLD]Suspected"));
        // With field_1842 set, the same frame draws no marker.
        g.client.field_1690.field_1842 = true;
        assertFalse(g.frame().contains("[BOLD]Suspected"));
    }

    @Test
    void j13SettingsScreenTogglesAndSavesOnRightShift() throws Exception {
        Game g = new Game(dir);
        g.key(344);
        assertTrue(g.client.field_1755 instanceof MeldeVikScreen);
        // widget throws when nothing matches, so this call asserts the label flipped to OFF.
        g.click("Reach hacks: ON");
        g.widget("Reach hacks: OFF");
        // The same key closes the screen, and the config file then holds the change.
        g.key(344);
        assertNull(g.client.field_1755);
        assertTrue(g.configFile().contains("\"reachEnabled\": false"));
    }

    @Test
    void j14RosterListsFlaggedPlayersAndCopiesTheirNames() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.flagReach("Remote", 0);
        g.key(74);
        List<String> shown = g.frame();
        assertTrue(shown.contains("[WHITE, BOLD]Remote") && shown.contains("[YELLOW, BOLD]SUSPECTED (1 flag)"));
        // + expands Remote's row with its timeline; Copy all copies name, verdict and reason as
        // one line.
        g.click("+");
        assertTrue(has(g.frame(), "● ", "Reach — 4.70 blocks"));
        g.click("Copy all");
        assertEquals("Remote — SUSPECTED (1 flag): reach ~4.70m", g.client.field_1774.getClipboard());
        // Other is flagged while the roster is open, and a frame is drawn before its row's widgets
        // are read.
        g.flagReach("Other", 1);
        g.frame();
        g.click((class_339) g.client.field_1755.children().get(4)); // Copy on Other's row, after Remote's +, Copy, ✖
        assertEquals("Other", g.client.field_1774.getClipboard());
        // The roster key also closes the screen.
        g.key(74);
        assertNull(g.client.field_1755);
    }

    @Test
    void j15ConfigIsClampedOnReadAndABrokenFileFallsBackToDefaults() throws Exception {
        // 7.5 is lowered to 6.0, a null warningMode becomes HUD, and a duelRadius of 10 is raised
        // to 128 when the file is read.
        new Game(dir, "{\"reachThreshold\": 7.5, \"warningMode\": null, \"duelRadius\": 10}");
        MeldeVikConfig cfg = MeldeVikConfig.get();
        assertEquals(List.of(6.0, MeldeVikConfig.WarningMode.HUD, 128.0),
                List.of(cfg.reachThreshold, cfg.warningMode, cfg.duelRadius));
        // Unparseable JSON falls back to defaults, the file is rewritten with them, and no
        // meldevik.json.tmp is left beside it.
        Game broken = new Game(dir, "{not json");
        assertEquals(3.2, MeldeVikConfig.get().reachThreshold);
        assertTrue(broken.configFile().contains("\"reachThreshold\": 3.2"));
        assertFalse(Files.exists(dir.resolve("meldevik.json.tmp")));
    }

    @Test
    void j16DisconnectForgetsEveryone() throws Exception {
        Game g = new Game(dir);
        class_1657 remote = g.flagReach("Remote", 0);
        // After disconnect and rejoin, Remote loses its tab badge, and one fresh hit from 4.7
        // blocks does not flag it again.
        g.client.disconnect();
        g.client.joinWorld(g.world, g.me, g.network);
        assertEquals("Remote", g.tabName(remote));
        g.hit(g.me, remote);
        assertEquals(MeldeVikTracker.Verdict.CLEAR, g.verdict(remote));
    }
}
