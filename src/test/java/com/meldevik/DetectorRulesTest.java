/*
 * Pins each detector's thresholds, counts and windows by driving the mod through Game: remote
 * players are placed, ticked, turned, moved, given items or totem pops, and hit or made to hit
 * through damage packets. Each case then asks whether the tracker's timeline holds the detector's
 * label. Cases come in pairs or lists, one just inside a limit and one just past it. Each private
 * helper builds a fresh Game for every call.
 */
package com.meldevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_640;
import net.minecraft.class_8143;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each detector's threshold, count and window: one case at the limit, one just past it. */
class DetectorRulesTest {
    @TempDir
    Path dir;

    /**
     * False both when the player has no tracker entry and when its entry holds only other labels.
     */
    private static boolean flagged(class_1657 p, String label) {
        MeldeVikTracker.Entry e = MeldeVikTracker.get(p.method_5667());
        return e != null && e.timeline.stream().anyMatch(ev -> ev.label().equals(label));
    }

    /**
     * Local case: the local player stands 1.7 blocks from P for one tick, then 4.7. That close box
     * still clears the hits when it lies 15 ticks before the handling tick, and has aged out at
     * 16. Third-party case: the victim moves from 2.7 to 5.7 blocks from the attacker, and its old
     * box still counts 16 ticks back but not 17.
     */
    @Test
    void reachIsJudgedOnTheLast15LocalBoxesAndTheRemoteVictimsBoxesOf15TicksBack() throws Exception {
        for (int since : new int[] {15, 16}) {
            Game g = new Game(dir);
            class_1657 p = g.player("P", 0, 5);
            g.me.setPos(0, 0, 3);
            g.tick(1);
            g.me.setPos(0, 0, 0);
            g.tick(since - 1);
            for (int i = 0; i < 3; i++) g.network.method_49034(new class_8143(g.me.id, p.id, p.id));
            g.tick(1);
            assertEquals(since == 16, flagged(p, "Reach"));
        }
        for (int since : new int[] {16, 17}) {
            Game g = new Game(dir);
            class_1657 victim = g.player("Victim", 10, 2);
            class_1657 attacker = g.player("Attacker", 10, 5);
            g.tick(1);
            victim.setPos(10, 0, -1);
            g.tick(since - 1);
            for (int i = 0; i < 3; i++) g.network.method_49034(new class_8143(victim.id, attacker.id, attacker.id));
            g.tick(1);
            assertEquals(since == 17, flagged(attacker, "Reach"));
        }
    }

    /**
     * P pops once, is pruned while unlisted, and pops again once relisted. Two such pops would
     * flag Auto-totem, so the missing flag shows the first pop was forgotten with the pruned
     * player.
     */
    @Test
    void aPruneEvery200TicksDropsPlayersNotListedOnThatTick() throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 2);
        p.offHand = new class_1799(class_1802.field_8288);
        g.tick(1);
        g.totemPop(p, true, 3);
        // The game started at tick 1000; P is off the list for the 200th tick only.
        g.tickTo(1199);
        class_640 entry = g.network.method_2871(p.method_5667());
        g.network.removePlayerListEntry(p.method_5667());
        g.tick(1);
        g.network.addPlayerListEntry(entry);
        g.totemPop(p, true, 3);
        assertFalse(flagged(p, "Auto-totem"));
    }

    /** Hits on the local player from eyeToBox blocks away at the given ticks. */
    private boolean reach(double eyeToBox, int... ticks) throws Exception {
        Game g = new Game(dir);
        // The added 0.3 is taken back off as the box edge, so eyeToBox 4.7 puts P at z 5, the spot
        // flagReach uses.
        class_1657 p = g.player("P", 0, eyeToBox + 0.3);
        g.tick(1);
        g.hitsAt(g.me, p, ticks);
        return flagged(p, "Reach");
    }

    /**
     * Three hits over the 3.2 default must fall within 100 ticks (0, 50, 100 flags; 101 does not);
     * two are too few; 6.99 blocks counts but 7.01 does not.
     */
    @Test
    void reachNeedsThreeHitsOverTheThresholdWithin100TicksAndUnder7Blocks() throws Exception {
        assertTrue(reach(4.7, 0, 50, 100));
        assertFalse(reach(4.7, 0, 50));
        assertFalse(reach(4.7, 0, 50, 101));
        assertTrue(reach(3.3, 0, 1, 2));
        assertFalse(reach(3.1, 0, 1, 2));
        assertTrue(reach(6.99, 0, 1, 2));
        assertFalse(reach(7.01, 0, 1, 2));
    }

    @Test
    void reachIsMeasuredFromTheBestPositionWithinTheAttackersPingPlusFourTicks() throws Exception {
        for (int ping : new int[] {150, 149}) {
            Game g = new Game(dir);
            class_1657 p = g.player("P", 0, 2);
            g.network.method_2871(p.method_5667()).latency = ping;
            g.tick(1);
            // P is 1.7 blocks off for one tick, then 4.7 for the seven ticks before the hits are
            // handled.
            p.setPos(0, 0, 5);
            g.tick(7);
            for (int i = 0; i < 3; i++) g.network.method_49034(new class_8143(g.me.id, p.id, p.id));
            g.tick(1);
            // 150 ms reaches back 3 + 4 ticks to the close position, 149 ms only 2 + 4.
            assertEquals(ping == 149, flagged(p, "Reach"));
        }
    }

    /** Hits from 2.7 blocks while looking degreesOff away from the local player. */
    private boolean noLook(float degreesOff, int... ticks) throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 3);
        p.look(180 + degreesOff, 0);
        g.tick(1);
        g.hitsAt(g.me, p, ticks);
        return flagged(p, "No-look hit");
    }

    /**
     * Four hits more than 22 degrees off must fit in 200 ticks: 0 to 200 flags, 0 to 201 does not,
     * three hits do not, and 21.9 degrees does not.
     */
    @Test
    void noLookNeedsFourHitsOver22DegreesOffWithin200Ticks() throws Exception {
        assertTrue(noLook(22.1f, 0, 66, 133, 200));
        assertFalse(noLook(23, 0, 67, 134, 201));
        assertFalse(noLook(23, 0, 1, 2));
        assertFalse(noLook(21.9f, 0, 1, 2, 3));
    }

    /** Rotation history, a hit on the local player, then yaw turns at the given ticks after it. */
    private String aim(int historyTicks, int[] at, float[] turns) throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 3);
        g.tick(historyTicks);
        g.hit(g.me, p);
        // Each turn is set just before the tick that brings the clock to hit + at[i].
        long hit = g.world.time - 1;
        for (int i = 0; i < at.length; i++) {
            g.tickTo(hit + at[i] - 1);
            p.look(p.yaw + turns[i], 0);
            g.tick(1);
        }
        MeldeVikTracker.Entry e = MeldeVikTracker.get(p.method_5667());
        // An empty string for a never-flagged player keeps the callers' contains checks false.
        return e == null ? "" : e.lastReason;
    }

    /**
     * A turn must exceed 100 degrees (101 flags, 100 not). The two snaps must be at most 20 ticks
     * apart (2 and 22 flag, 2 and 23 not) and end within 30 ticks of the hit (29 and 30 flag, 30
     * and 31 not). P needs at least 18 ticks of history before the hit; 17 fail.
     */
    @Test
    void aimSnapNeedsATurnOver100AndTwoSnapsWithin20TicksWhileEngagedWithHistory() throws Exception {
        assertTrue(aim(18, new int[] {2, 3}, new float[] {101, -101}).contains("aim snaps"));
        assertFalse(aim(17, new int[] {2, 3}, new float[] {120, -120}).contains("aim snaps"));
        assertTrue(aim(25, new int[] {2, 22}, new float[] {120, -120}).contains("aim snaps"));
        assertFalse(aim(25, new int[] {2, 23}, new float[] {120, -120}).contains("aim snaps"));
        assertFalse(aim(25, new int[] {2}, new float[] {120}).contains("aim snaps"));
        assertFalse(aim(25, new int[] {2, 3}, new float[] {100, -100}).contains("aim snaps"));
        assertTrue(aim(25, new int[] {29, 30}, new float[] {120, -120}).contains("aim snaps"));
        assertFalse(aim(25, new int[] {30, 31}, new float[] {120, -120}).contains("aim snaps"));
    }

    /**
     * Three turns over 55 degrees must alternate and fit in 6 ticks: 2, 5, 8 flags; 2, 5, 9 does
     * not, nor do same-way turns or turns of exactly 55.
     */
    @Test
    void targetSwitchNeedsThreeSnapsOver55InBothDirectionsWithin6Ticks() throws Exception {
        assertTrue(aim(25, new int[] {2, 5, 8}, new float[] {56, -56, 56}).contains("target-switching"));
        assertFalse(aim(25, new int[] {2, 5, 9}, new float[] {60, -60, 60}).contains("target-switching"));
        assertFalse(aim(25, new int[] {2, 3, 4}, new float[] {60, 60, 60}).contains("target-switching"));
        assertFalse(aim(25, new int[] {2, 3, 4}, new float[] {55, -55, 55}).contains("target-switching"));
    }

    /**
     * Hits at the given ticks, each followed delay ticks later by a crit animation on the local
     * player; the attacker was last airborne airborneAgo ticks before each crit (0: never).
     */
    private boolean crits(int animation, int delay, int airborneAgo, int... ticks) throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 2);
        // Starting 20 ticks ahead keeps the airborne tick, airborneAgo + 1 before each crit, from
        // falling behind the clock; for t 0, delay 2 and airborneAgo 11 it is start − 10.
        long start = g.world.time + 20;
        for (int t : ticks) {
            if (airborneAgo > 0) {
                g.tickTo(start + t + delay - airborneAgo - 1);
                p.onGround = false;
                g.tick(1);
                p.onGround = true;
            }
            g.tickTo(start + t);
            g.hit(g.me, p);
            g.tickTo(start + t + delay);
            g.animation(g.me, animation);
            g.tick(1);
        }
        return flagged(p, "Fake crit");
    }

    /**
     * Three crits must fit in 200 ticks (0, 100, 200 flags; 201 not), each at most 2 ticks after a
     * hit, with P last airborne 11 or more ticks before. Animation 5 counts as 4 does, 0 does not,
     * and two crits are too few.
     */
    @Test
    void fakeCritNeedsThreeGroundedCritsWithin2TicksOfAHitAndWithin200Ticks() throws Exception {
        assertTrue(crits(5, 2, 11, 0, 100, 200));
        assertFalse(crits(4, 2, 11, 0, 100, 201));
        assertFalse(crits(4, 3, 0, 0, 20, 40));
        assertFalse(crits(4, 2, 10, 0, 20, 40));
        assertFalse(crits(0, 1, 0, 0, 20, 40));
        assertFalse(crits(4, 1, 0, 0, 20));
    }

    @Test
    void fakeCritsCountOnlyWhileThePlayerLandedAHitWithin60Ticks() throws Exception {
        for (int lastHit : new int[] {40, 39}) {
            Game g = new Game(dir, "{\"warningMode\": \"CHAT\"}");
            class_1657 p = g.player("P", 0, 2);
            g.tick(1);
            for (int i = 0; i < 3; i++) g.critHit(p);
            long alerted = g.world.time - 1;
            g.tickTo(alerted + lastHit);
            g.hit(g.me, p);
            g.tickTo(alerted + 100);
            // A last hit 40 ticks after the alert leaves 60 ticks to alerted + 100 and a second
            // chat line appears; at 39 the gap is 61 and only the first remains.
            assertEquals(lastHit == 40 ? 2 : 1, g.chat().size());
        }
    }

    @Test
    void aSolidBlockJustBelowCountsAsGroundForCrits() throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 2);
        // The block under P makes it count as grounded although onGround is false.
        g.world.setSolidBlock(0, -1, 2);
        p.onGround = false;
        g.tick(1);
        for (int i = 0; i < 3; i++) g.critHit(p);
        assertTrue(flagged(p, "Fake crit"));
    }

    /** Local hits with the given charge; moveAfter ticks after each the target moves by moveBy. */
    private boolean antiKb(float charge, double moveBy, int moveAfter, boolean shield, int... ticks) throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 2);
        if (shield) p.activeItem = new class_1799(class_1802.SHIELD);
        g.me.attackCooldownProgress = charge;
        g.tick(1);
        long start = g.world.time;
        for (int t : ticks) {
            g.tickTo(start + t);
            g.client.attack(p);
            g.tick(moveAfter - 1);
            p.setPos(p.x, 0, p.z + moveBy);
            g.tick(5);
        }
        return flagged(p, "Anti-knockback");
    }

    /**
     * A hit counts at charge 0.9 or more with no shield raised. The target must then move under
     * 0.12 blocks in the four ticks after it (0.11 flags, 0.13 not; 0.5 moved after 4 ticks
     * clears, after 5 flags). Three such hits must fit in 400 ticks.
     */
    @Test
    void antiKnockbackNeedsThreeFullChargeUnblockedHitsMovingUnder012In4TicksWithin400() throws Exception {
        assertTrue(antiKb(0.9f, 0.11, 4, false, 0, 200, 400));
        assertFalse(antiKb(1f, 0.11, 4, false, 0, 200, 401));
        assertFalse(antiKb(1f, 0.13, 4, false, 0, 20, 40));
        assertFalse(antiKb(1f, 0.5, 4, false, 0, 20, 40));
        assertTrue(antiKb(1f, 0.5, 5, false, 0, 20, 40));
        assertFalse(antiKb(0.89f, 0, 4, false, 0, 20, 40));
        assertFalse(antiKb(1f, 0, 4, true, 0, 20, 40));
        assertFalse(antiKb(1f, 0, 4, false, 0, 20));
    }

    /** Totem pops at the given ticks; the offhand then reads empty (or not) until reequip ticks later. */
    private boolean autoTotem(boolean emptied, int reequip, int... ticks) throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 2);
        p.offHand = new class_1799(class_1802.field_8288);
        g.tick(1);
        long start = g.world.time;
        for (int t : ticks) {
            g.tickTo(start + t);
            g.totemPop(p, emptied, reequip);
        }
        return flagged(p, "Auto-totem");
    }

    @Test
    void autoTotemNeedsTwoReequipsWithin3TicksOfAPopAfterAnEmptyHandWithin600() throws Exception {
        // Two pops within 600 ticks flag when the offhand read empty and a totem was back 3 ticks
        // later. Pops 601 ticks apart, a 4-tick reequip, an offhand that never emptied or a single
        // pop do not.
        assertTrue(autoTotem(true, 3, 0, 600));
        assertFalse(autoTotem(true, 3, 0, 601));
        assertFalse(autoTotem(true, 4, 0, 20));
        assertFalse(autoTotem(false, 2, 0, 20));
        assertFalse(autoTotem(true, 2, 0));
    }

    /**
     * Unlike autoTotem, no tick runs and no totem is in the offhand before the first pop, and two
     * pops then raise nothing.
     */
    @Test
    void aTotemPopBeforeAnyProfileIsIgnored() throws Exception {
        Game g = new Game(dir);
        class_1657 p = g.player("P", 0, 2);
        for (int i = 0; i < 2; i++) g.totemPop(p, true, 3);
        assertFalse(flagged(p, "Auto-totem"));
    }

    /** Walking, then freezes of freeze ticks from the given ticks, each ended by a catch-up of jump blocks. */
    private boolean blink(boolean enabled, int ownPing, int freeze, double jump, int... ticks) throws Exception {
        Game g = new Game(dir, "{\"blinkEnabled\": " + enabled + "}");
        g.network.method_2871(g.me.method_5667()).latency = ownPing;
        class_1657 p = g.player("P", 0, 2);
        g.tick(1);
        long start = g.world.time;
        for (int t : ticks) {
            while (g.world.time < start + t) {
                p.setPos(p.x, 0, p.z + 0.1);
                g.tick(1);
            }
            g.tick(freeze);
            p.setPos(p.x + jump, 0, p.z);
            g.tick(6);
        }
        return flagged(p, "Blink");
    }

    @Test
    void blinkNeedsThreeFreezesOf20TicksCaughtUpFasterThanWalkingUnder30BlocksWithin400() throws Exception {
        // Three freeze and catch-up cycles must fit in 400 ticks. Freezes of 19 ticks and
        // catch-ups of 12 or of 30 blocks are ignored. An own latency of 199 still allows the
        // flag, while 200 turns it off, as does blinkEnabled false.
        assertTrue(blink(true, 199, 20, 12.5, 0, 200, 400));
        assertFalse(blink(true, 0, 20, 12.5, 0, 200, 401));
        assertFalse(blink(true, 0, 19, 12.5, 0, 100, 200));
        assertFalse(blink(true, 0, 20, 12, 0, 100, 200));
        assertTrue(blink(true, 0, 20, 29.9, 0, 100, 200));
        assertFalse(blink(true, 0, 20, 30, 0, 100, 200));
        assertFalse(blink(true, 200, 20, 12.5, 0, 100, 200));
        assertFalse(blink(false, 0, 20, 12.5, 0, 100, 200));
    }

    /**
     * Each cycle steps 1 block, freezes 21 ticks, then jumps 6 blocks and 7 more after late ticks.
     * At 5 both jumps fall in the measured catch-up, 13 blocks in all; at 6 only the first 6 do.
     */
    @Test
    void blinkCatchUpIsMeasuredOverFiveSettleTicks() throws Exception {
        for (int late : new int[] {5, 6}) {
            Game g = new Game(dir, "{\"blinkEnabled\": true}");
            class_1657 p = g.player("P", 0, 2);
            g.tick(1);
            for (int i = 0; i < 3; i++) {
                p.setPos(p.x, 0, p.z + 1);
                g.tick(21);
                p.setPos(p.x + 6, 0, p.z);
                g.tick(late);
                p.setPos(p.x + 7, 0, p.z);
                g.tick(10);
            }
            assertEquals(late == 5, flagged(p, "Blink"));
        }
    }

    /** Hits by one listed player on another, x blocks from us, dz apart, looking degreesOff away. */
    private MeldeVikTracker.Entry thirdParty(double x, double dz, float degreesOff, int hits) throws Exception {
        Game g = new Game(dir);
        class_1657 victim = g.player("Victim", x, 0);
        class_1657 attacker = g.player("Attacker", x, dz);
        // Yaw 180 faces the victim along −z; degreesOff turns the attacker away from it.
        attacker.look(180 + degreesOff, 0);
        g.tick(2);
        for (int i = 0; i < hits; i++) g.hit(victim, attacker);
        return MeldeVikTracker.get(attacker.method_5667());
    }

    /**
     * Third-party reach takes an extra 0.3 off: dz 3.9 gives 3.9 − 0.3 − 0.3 = 3.30 and flags,
     * while 3.7 gives 3.10, under 3.2. No-look needs over 30 degrees, and only fights within 128
     * blocks of the local player count.
     */
    @Test
    void thirdPartyFightsGetReachMarginAndLookLeniencyWithin128Blocks() throws Exception {
        assertEquals("3.30 blocks", thirdParty(10, 3.9, 0, 3).timeline.peekFirst().detail());
        assertNull(thirdParty(10, 3.7, 0, 3));
        assertEquals("No-look hit", thirdParty(10, 2, 30.1f, 4).timeline.peekFirst().label());
        assertNull(thirdParty(10, 2, 29.9f, 4));
        assertTrue(thirdParty(127.8, 3.9, 0, 3) != null);
        assertNull(thirdParty(128.1, 3.9, 0, 3));
    }

    /**
     * The victim is in the world but never on the player list, and the attacker then gets no
     * tracker entry at all.
     */
    @Test
    void thirdPartyHitsOnAnUnlistedVictimAreDropped() throws Exception {
        Game g = new Game(dir);
        class_1657 victim = new class_1657(UUID.randomUUID(), "Victim");
        g.world.addEntity(victim);
        class_1657 attacker = g.player("Attacker", 0, 4);
        g.tick(2);
        for (int i = 0; i < 3; i++) g.hit(victim, attacker);
        assertNull(MeldeVikTracker.get(attacker.method_5667()));
    }
}
