package com.meldevik;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Per-player rolling combat-signal history. Heuristic (real-time); each flag
 * adds to a score and the flag count decides whether the player is suspicious.
 *
 * The signal set covers client-visible cheats: reach, no-look-hit,
 * aim snaps / rapid target switching (KillAura & aim assist), fake criticals
 * (crit-hack), suppressed knockback (anti-KB), totem pop-and-instant-re-equip
 * (auto-totem), and freeze-then-impossible-catch-up (blink / lag-switch).
 *
 * The feature toggles, the reach threshold and the duel radius are read from
 * MeldeVikConfig; the geometry/timing constants below are fixed.
 */
public class PlayerCombatProfile {

	// Rotation sample history depth used by recordRotation().
	private static final int ROTATION_HISTORY_TICKS = 40;
	// Rolling cap and age window for reach samples.
	private static final int MAX_REACH_SAMPLES = 20;
	private static final long REACH_SAMPLE_WINDOW_TICKS = 100L;
	// Minimum out-of-reach samples required before flagging — debounces lag/rubber-band.
	private static final int REACH_MIN_SAMPLES_OVER = 3;
	// Geometry ceiling for the eye-to-box measurement; samples beyond this are
	// almost certainly stale (post-teleport, rubber-band) rather than genuinely
	// measurable distance, so they're dropped outright instead of scored.
	private static final double REACH_MAX_ATTRIB_DISTANCE = 7.0;
	// Per-tick yaw/pitch delta that counts as an "instant" snap (KillAura/aim-assist
	// signature).
	private static final double AIM_SNAP_THRESHOLD = 100.0;
	// Looser tier of the same signal: per-tick rotation delta worth keeping in
	// the snap buffer for target-switch detection.
	private static final double TARGET_SWITCH_SNAP_THRESHOLD = 55.0;
	// Recency window used by the target-switch check.
	private static final long TARGET_SWITCH_WINDOW_TICKS = 6L;
	// Just enough to hold a flip-flop — not a rate/history that would widen the read.
	private static final int SNAP_HISTORY_MAX = 10;
	// No-look-hit: a melee hit that landed while the attacker's crosshair was
	// more than this many degrees off the target's bounding box is a
	// KillAura/Silent-Aim signature.
	private static final double NOLOOK_CONE_DEGREES = 22.0;
	private static final long NOLOOK_WINDOW_TICKS = 200L; // 10 s
	private static final int NOLOOK_ALERT_COUNT = 4;
	// How long after landing a hit on the local player the subject counts as engaged.
	private static final long AIM_ENGAGE_TICKS = 30L;
	// How long after a hit the players count as in combat.
	private static final long COMBAT_WINDOW_TICKS = 60L;
	private static final long AIRBORNE_LOOKBACK_TICKS = 10L;

	// Repeated crits while not falling within this window suggest a crit-hack.
	private static final long FAKE_CRIT_WINDOW_TICKS = 200L; // 10 s
	private static final int FAKE_CRIT_ALERT_COUNT = 3;
	// Knockback observation: this many ticks after a confirmed local hit on the
	// target, the target should have moved at least KB_MIN_DISPLACEMENT blocks
	// to count as "took knockback". Below that = anti-KB suspicion.
	private static final long KB_MEASURE_WINDOW_TICKS = 4L; // ~0.2 s reaction window
	private static final double KB_MIN_DISPLACEMENT = 0.12;
	// Window in which repeated near-zero-knockback hits are counted.
	private static final long KB_HISTORY_WINDOW_TICKS = 400L; // 20 s
	private static final int KB_ALERT_COUNT = 3;
	// Minimum attack-swing charge for a hit to count toward the anti-KB signal;
	// weaker hits deal reduced knockback.
	private static final float MIN_ATTACK_CHARGE_FOR_KB = 0.9F;
	// Auto-totem: maximum ticks between a totem pop and the offhand holding
	// a totem again.
	private static final long AUTO_TOTEM_MAX_REEQUIP_TICKS = 3L;
	// Stale-window giveup: if a pop gets no offhand totem re-equip within
	// this window, drop it so a later pop starts clean.
	private static final long AUTO_TOTEM_GIVEUP_TICKS = 40L; // ~2 s
	// Window in which repeated auto-totem re-equips are counted.
	private static final long AUTOTOTEM_WINDOW_TICKS = 600L; // 30 s
	private static final int AUTOTOTEM_ALERT_COUNT = 2;
	// Blink: minimum freeze length, minimum catch-up distance and the legit
	// speed (blocks/tick) allowed over the freeze.
	private static final int BLINK_FREEZE_TICKS = 20;
	private static final double BLINK_JUMP_DISTANCE = 5.0;
	private static final double BLINK_MAX_LEGIT_SPEED = 0.6;
	// At or beyond this net displacement the "catch-up" after a freeze is
	// treated as a teleport, not a blink, and ignored.
	private static final double BLINK_TELEPORT_EXEMPT = 30.0;
	// After a freeze ends, watch for a few ticks of catch-up to measure the
	// displacement burst.
	private static final int BLINK_SETTLE_TICKS = 5;
	// Window in which repeated blinks are counted.
	private static final long BLINK_WINDOW_TICKS = 400L; // 20 s
	private static final int BLINK_ALERT_COUNT = 3;

	// Movement below this (blocks/tick) counts as standing still.
	private static final double POSITION_STATIC_EPSILON = 0.003;

	/**
	 * yawSign is -1, 0 or +1.
	 */
	private record Snap(long tick, int yawSign) {}

	private record ReachSample(long tick, double distance) {
	}

	// Rolling per-tick position samples, read by recordMeleeHit() for the
	// reach check. 20 entries at one sample/tick = exactly the last second
	// of state.
	private static final int POSITION_HISTORY_TICKS = 20;
	private record PositionSample(long tick, class_243 eyePos, class_238 hitbox, class_243 lookVec) {
	}

	private final Deque<Double> rotationDeltaSamples = new ArrayDeque<>();
	private final Deque<Snap> snaps = new ArrayDeque<>();
	// Tick of the most recent melee hit this player landed on the local player.
	// Long.MIN_VALUE until the first such hit.
	private long lastConnectingSwingTick = Long.MIN_VALUE;
	// Ticks of no-look-hits (melee hits whose smallest look error exceeded
	// NOLOOK_CONE_DEGREES).
	private final Deque<Long> noLookTimestamps = new ArrayDeque<>();
	private final Deque<ReachSample> reachSamples = new ArrayDeque<>();
	// One PositionSample per recorded tick, capped at POSITION_HISTORY_TICKS.
	// Hitbox, eye position and look vector are stored raw and only reduced to
	// a distance and look error when a melee hit is recorded.
	private final Deque<PositionSample> positionHistory = new ArrayDeque<>();
	// Tick of the most recent sample where the player was airborne — used by
	// the fake-crit signal.
	private long lastAirborneTick = Long.MIN_VALUE;
	// Recent timestamps of hits reported through recordSuspiciousCrit().
	private final Deque<Long> fakeCritTimestamps = new ArrayDeque<>();
	// Tick a full-charge local hit landed on this player, or -1 when no hit is
	// awaiting a knockback check; posAtHitByLocalPlayer is the position at that moment.
	private long hitByLocalPlayerTick = -1L;
	/**
	 * Null whenever hitByLocalPlayerTick is -1.
	 */
	private class_243 posAtHitByLocalPlayer;
	private boolean targetWasBlockingAtHit = false;
	private long lastLocalHitTick = Long.MIN_VALUE;
	private final Deque<Long> lowKnockbackTimestamps = new ArrayDeque<>();
	private long totemPopTick = Long.MIN_VALUE;
	private boolean sawOffhandEmptyAfterPop = false;
	private final Deque<Long> autoTotemTimestamps = new ArrayDeque<>();
	private int staticTicks = 0;
	private class_243 freezeStartPos = null;
	/**
	 * freezeLenAtResume, blinkSettleTicks and blinkMaxCatchup hold one freeze's measurement
	 * between the resume tick and the end of settling.
	 */
	private int freezeLenAtResume = 0;
	private int blinkSettleTicks = 0;
	private double blinkMaxCatchup = 0.0;
	private final Deque<Long> blinkTimestamps = new ArrayDeque<>();
	private boolean dataReliable = true;
	private double lastNoLookAngle = 0.0;
	private double lastBlinkCatchup = 0.0;
	private boolean engaged = false;
	private boolean nearbyLocal = false;
	private boolean inCombatWithLocal = false;
	private long lastMeleeHitTick = Long.MIN_VALUE;
	private boolean activeInFight = false;

	public void setDataReliable(boolean reliable) {
		// Only the reliable-to-unreliable edge resets the counter; repeated false calls leave a
		// freeze count that has already restarted alone.
		if (dataReliable && !reliable) {
			// Resync edge: prior positions are untrusted, so restart the freeze counter.
			staticTicks = 0;
		}
		dataReliable = reliable;
	}

	/**
	 * Called once per tick for a tracked player. localPlayer may be null,
	 * in which case the player is treated as not near the local player.
	 */
	public void recordTick(class_1657 subject, class_1657 localPlayer, long now) {
		// Record position every tick and keep only the last POSITION_HISTORY_TICKS.
		positionHistory.addLast(new PositionSample(now, subject.method_33571(), subject.method_5829(), headLookVec(subject)));
		if (positionHistory.size() > POSITION_HISTORY_TICKS) {
			positionHistory.removeFirst();
		}
		// Order matters. recordMovement must run before evaluate() reads lastAirborneTick, and
		// decayWindows runs last so the deques seen by evaluate() are pruned to this tick.
		recordRotation(subject, now);
		recordMovement(subject, now);
		checkKnockbackWindow(subject, now);
		updateEngagement(now);
		checkTotemReequip(subject, now);
		updateRelevance(subject, localPlayer, now);
		decayWindows(now);
	}

	/**
	 * A totem of undying popped for this player. If their offhand totem is
	 * re-equipped within AUTO_TOTEM_MAX_REEQUIP_TICKS, that's auto-totem.
	 */
	public void recordTotemPop(long now) {
		// A second pop overwrites a pending one and requires a fresh empty-hand tick.
		totemPopTick = now;
		sawOffhandEmptyAfterPop = false;
	}

	private void checkTotemReequip(class_1657 subject, long now) {
		if (totemPopTick == Long.MIN_VALUE) {
			return;
		}
		// A pop tick later than now means the tick counter went backwards, so the pending pop is
		// discarded rather than measured.
		long since = now - totemPopTick;
		if (since < 0L) {
			totemPopTick = Long.MIN_VALUE;
			return;
		}
		boolean offhandTotem = subject.method_6079().method_7909() == class_1802.field_8288;
		// The hand must read empty on some tick before a totem counts as re-equipped. Example: pop
		// at 100, empty at 101, totem at 103 gives since = 3, which counts; a totem first seen at
		// 104 clears the pop without counting.
		if (!offhandTotem) {
			// Register that the hand went EMPTY (the totem was consumed). Without
			// this the disappearance tick itself would instantly read as a
			// re-equip and flag every pop.
			sawOffhandEmptyAfterPop = true;
		} else if (sawOffhandEmptyAfterPop) {
			if (since <= AUTO_TOTEM_MAX_REEQUIP_TICKS) {
				autoTotemTimestamps.addLast(now);
				pruneOld(autoTotemTimestamps, now,AUTOTOTEM_WINDOW_TICKS);
			}
			totemPopTick = Long.MIN_VALUE;
			sawOffhandEmptyAfterPop = false;
		}
		// Give up if no re-equip happened within the window; drop the pop silently.
		if (since > AUTO_TOTEM_GIVEUP_TICKS) {
			totemPopTick = Long.MIN_VALUE;
			sawOffhandEmptyAfterPop = false;
		}
	}

	// Duel-relevance gating: nearbyLocal when the subject is within duelRadius of
	// you; inCombatWithLocal when also either of you landed a hit on the other
	// recently; activeInFight when the subject landed any melee hit recently.
	private void updateRelevance(class_1657 subject, class_1657 localPlayer, long now) {
		if (localPlayer == null) {
			nearbyLocal = false;
			inCombatWithLocal = false;
			return;
		}
		double radius = MeldeVikConfig.get().duelRadius;
		// Comparing against radius squared avoids a square root; a radius of 8 compares against
		// 64.
		nearbyLocal = subject.method_5858(localPlayer) <= radius * radius;
		// 60 ticks is 3 s. A side that has never hit is excluded by the MIN_VALUE check.
		boolean theyHitUs = lastConnectingSwingTick != Long.MIN_VALUE && now - lastConnectingSwingTick <= COMBAT_WINDOW_TICKS;
		boolean weHitThem = lastLocalHitTick != Long.MIN_VALUE && now - lastLocalHitTick <= COMBAT_WINDOW_TICKS;
		inCombatWithLocal = nearbyLocal && (theyHitUs || weHitThem);
		activeInFight = lastMeleeHitTick != Long.MIN_VALUE && now - lastMeleeHitTick <= COMBAT_WINDOW_TICKS;
	}

	/** Engaged while the subject recently landed a hit on the local player. */
	private void updateEngagement(long now) {
		engaged = lastConnectingSwingTick != Long.MIN_VALUE && now - lastConnectingSwingTick <= AIM_ENGAGE_TICKS;
	}

	/** Unit look vector from the player's head yaw and pitch. */
	private static class_243 headLookVec(class_1657 p) {
		float yaw = p.method_5791();
		float pitch = p.method_36455();
		double yawRad = Math.toRadians(yaw);
		double pitchRad = Math.toRadians(pitch);
		double cosPitch = Math.cos(pitchRad);
		// Yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch 90 gives (0, -1, 0). The
		// result is unit length because cos² + sin² = 1 in both factors.
		return new class_243(-Math.sin(yawRad) * cosPitch, -Math.sin(pitchRad), Math.cos(yawRad) * cosPitch);
	}

	/** Angle in degrees between eye-look unit-vector and the vector from
	 *  eye to the box's closest point. */
	private static double lookErrorDegrees(class_243 eye, class_243 look, class_238 targetBox) {
		// Closest point on the AABB to the eye.
		double cx = clamp(eye.field_1352, targetBox.field_1323, targetBox.field_1320);
		double cy = clamp(eye.field_1351, targetBox.field_1322, targetBox.field_1325);
		double cz = clamp(eye.field_1350, targetBox.field_1321, targetBox.field_1324);
		class_243 toTarget = new class_243(cx - eye.field_1352, cy - eye.field_1351, cz - eye.field_1350);
		double len = toTarget.method_1033();
		// An eye inside the box always reads 0°, so that hit can never count as no-look.
		if (len < 0.0001) {
			return 0.0; // eye is inside the box -- can't be angle-off
		}
		// Cosine of the angle, then acos. look is (presumably) unit; normalise
		// again defensively in case a caller passes an un-normalised vector.
		double dot = (look.field_1352 * toTarget.field_1352 + look.field_1351 * toTarget.field_1351
				+ look.field_1350 * toTarget.field_1350) / len;
		double lookLen = look.method_1033();
		if (lookLen > 1e-6) {
			dot /= lookLen;
		}
		// Rounding can push the cosine just past ±1, and acos would then return NaN.
		dot = clamp(dot, -1.0, 1.0);
		return Math.toDegrees(Math.acos(dot));
	}

	/** Yaw/pitch snap detection + rotation delta sampling. */
	private void recordRotation(class_1657 subject, long now) {
		float yaw = subject.method_36454();
		float pitch = subject.method_36455();
		// The first call only seeds lastYaw and lastPitch, so no delta is recorded for the first
		// tick.
		if (!Double.isNaN(lastYaw)) {
			double signedYaw = signedYawDelta(lastYaw, yaw);
			double dYaw = Math.abs(signedYaw);
			double dPitch = Math.abs(pitch - lastPitch);
			// Yaw and pitch combine as a vector length. Yaw 60 with pitch 80 gives exactly 100,
			// which is not above AIM_SNAP_THRESHOLD.
			double delta = Math.sqrt(dYaw * dYaw + dPitch * dPitch);
			rotationDeltaSamples.addLast(delta);
			if (rotationDeltaSamples.size() > ROTATION_HISTORY_TICKS) {
				rotationDeltaSamples.removeFirst();
			}
			if (delta > TARGET_SWITCH_SNAP_THRESHOLD) {
				// A pure pitch snap gets sign 0. It still counts toward the snap totals but counts
				// as neither yaw direction.
				int yawSign = signedYaw > 0.0 ? 1 : (signedYaw < 0.0 ? -1 : 0);
				snaps.addLast(new Snap(now, yawSign));
				if (snaps.size() > SNAP_HISTORY_MAX) {
					snaps.removeFirst();
				}
			}
		}
		lastYaw = yaw;
		lastPitch = pitch;
	}

	/** Tracks the airborne state and detects a freeze followed by an
	 *  implausibly fast catch-up (blink / lag-switch). */
	private void recordMovement(class_1657 subject, long now) {
		class_243 pos = subject.method_19538();
		// Movement checks start on the second tick, once a previous position exists.
		if (lastPos != null) {
			double dx = pos.field_1352 - lastPos.field_1352;
			double dz = pos.field_1350 - lastPos.field_1350;
			double dy = pos.field_1351 - lastPos.field_1351;
			double total = Math.sqrt(dx * dx + dy * dy + dz * dz);
			boolean airborne = !subject.method_24828() && !subject.method_6101() && !subject.method_5799()
					&& !subject.method_5765() && !hasGroundJustBelow(subject);
			if (airborne) {
				lastAirborneTick = now;
			}
			// Blink: a catch-up burst AFTER a freeze, sampled while settling.
			if (blinkSettleTicks > 0 && freezeStartPos != null) {
				double dxz = Math.hypot(pos.field_1352 - freezeStartPos.field_1352,
						pos.field_1350 - freezeStartPos.field_1350);
				if (dxz > blinkMaxCatchup) {
					blinkMaxCatchup = dxz;
				}
				blinkSettleTicks--;
				if (blinkSettleTicks == 0) {
					// Lawful distance for a freeze of THIS duration. Catch-ups at or
					// beyond BLINK_TELEPORT_EXEMPT are treated as teleports and ignored.
					double maxLegit = freezeLenAtResume * BLINK_MAX_LEGIT_SPEED;
					// Only flag while data is reliable; a resync can produce a false catch-up.
					if (dataReliable && blinkMaxCatchup > BLINK_JUMP_DISTANCE && blinkMaxCatchup > maxLegit
							&& blinkMaxCatchup < BLINK_TELEPORT_EXEMPT) {
						lastBlinkCatchup = blinkMaxCatchup;
						blinkTimestamps.addLast(now);
					}
					freezeStartPos = null;
				}
				staticTicks = 0;
			} else if (total < POSITION_STATIC_EPSILON) {
				if (staticTicks == 0) {
					// The anchor is the position on the tick before the first still tick.
					freezeStartPos = lastPos; // anchor at the last spot seen moving
				}
				staticTicks++;
			} else {
				// Only the horizontal distance from the anchor is measured; vertical catch-up is
				// ignored.
				if (staticTicks >= BLINK_FREEZE_TICKS && freezeStartPos != null) {
					freezeLenAtResume = staticTicks;
					blinkMaxCatchup = Math.hypot(pos.field_1352 - freezeStartPos.field_1352,
							pos.field_1350 - freezeStartPos.field_1350);
					blinkSettleTicks = BLINK_SETTLE_TICKS;
				} else {
					freezeStartPos = null; // short stutter
				}
				staticTicks = 0;
			}
		}
		lastPos = pos;
	}

	/** True if the player has solid ground within GROUND_PROBE_DEPTH below their feet, so they
	 *  don't count as airborne for the fake-crit signal. */
	private static boolean hasGroundJustBelow(class_1657 subject) {
		class_238 feet = subject.method_5829();
		// The probe spans from the bottom of the player's box down GROUND_PROBE_DEPTH (0.5
		// blocks).
		class_238 probe = new class_238(feet.field_1323, feet.field_1322 - GROUND_PROBE_DEPTH, feet.field_1321,
				feet.field_1320, feet.field_1322, feet.field_1324).method_35580(0.001, 0.0, 0.001);
		try {
			// Ground is below when the probe box is not free of collisions.
			return !subject.method_37908().method_8587(subject, probe);
		} catch (Throwable t) {
			// On any failure this falls back to the same flag the airborne test checks first.
			return subject.method_24828();
		}
	}

	/** How far below the feet to probe for ground. */
	private static final double GROUND_PROBE_DEPTH = 0.5;

	private double signedYawDelta(double a, double b) {
		// Java's % keeps the sign of b - a, so d lies in (-360, 360) before folding. Example: 350
		// → 10 gives -340, which folds to +20.
		double d = (b - a) % 360.0;
		if (d < -180.0) {
			d += 360.0;
		}
		if (d > 180.0) {
			d -= 360.0;
		}
		return d;
	}

	private double lastYaw = Double.NaN;
	private double lastPitch = Double.NaN;
	private class_243 lastPos;

	private void decayWindows(long now) {
		// Reach samples are bounded by both age (100 ticks) and count (20).
		while (!reachSamples.isEmpty() && now - reachSamples.peekFirst().tick() > REACH_SAMPLE_WINDOW_TICKS) {
			reachSamples.removeFirst();
		}
		// Snaps older than 120 ticks are dropped.
		while (!snaps.isEmpty() && now - snaps.peekFirst().tick() > 120L) {
			snaps.removeFirst();
		}
		pruneOld(fakeCritTimestamps, now, FAKE_CRIT_WINDOW_TICKS);
		pruneOld(lowKnockbackTimestamps, now, KB_HISTORY_WINDOW_TICKS);
		pruneOld(autoTotemTimestamps, now, AUTOTOTEM_WINDOW_TICKS);
		pruneOld(blinkTimestamps, now, BLINK_WINDOW_TICKS);
		pruneOld(noLookTimestamps, now, NOLOOK_WINDOW_TICKS);
	}

	/**
	 * A melee hit by this player. victimBoxes are the victim's hitboxes to
	 * measure against; victimIsLocal is true when the victim is the local player.
	 */
	public void recordMeleeHit(long now, int attackerPingMs, List<class_238> victimBoxes, boolean victimIsLocal,
			double reachMargin, double lookLeniencyDeg) {
		// The swing happened roughly ping ticks before "now". Take the best (eye, look)
		// across every tick within [now-pingTicks-4, now] — the minimum over the
		// window, so a wrong ping cannot fabricate a detection.
		int lookback = attackerPingMs > 0 ? Math.min(attackerPingMs / 50, POSITION_HISTORY_TICKS - 1) : 0;
		// Ping is converted at 50 ms per tick and capped at 19 so the window never reaches past
		// the 20 kept samples. For example, 150 ms gives 3 ticks, so samples from now-7 to now are
		// searched; zero or negative ping searches only now-4 to now.
		long oldestRelevant = now - (lookback + 4);
		double minDist = Double.MAX_VALUE;
		double minLookErr = Double.MAX_VALUE;
		// An empty or null box list returns before any timer is touched, so the hit does not count
		// as combat activity either.
		if (victimBoxes == null || victimBoxes.isEmpty()) {
			return;
		}
		boolean sawSample = false;
		for (PositionSample ps : positionHistory) {
			if (ps.tick() < oldestRelevant) {
				continue;
			}
			sawSample = true;
			for (class_238 b : victimBoxes) { // every victim hitbox
				double d = eyeToBoxDistance(ps.eyePos(), b);
				if (d < minDist) {
					minDist = d;
				}
				double le = lookErrorDegrees(ps.eyePos(), ps.lookVec(), b);
				if (le < minLookErr) {
					minLookErr = le;
				}
			}
		}
		// This is reached when the history is empty or every sample is older than the window.
		if (!sawSample) {
			return; // attacker position unavailable -> no score
		}
		// The margin is subtracted before the 7-block ceiling, so a raw 8.0 with margin 1.5
		// becomes 6.5 and is kept. Distances never go below zero.
		minDist = Math.max(0.0, minDist - reachMargin);
		minLookErr = Math.max(0.0, minLookErr - lookLeniencyDeg);
		// A dropped sample also leaves lastMeleeHitTick and lastConnectingSwingTick untouched, so
		// an implausible hit does not mark the player as fighting.
		if (minDist > REACH_MAX_ATTRIB_DISTANCE) {
			return;
		}
		lastMeleeHitTick = now;
		if (victimIsLocal) {
			lastConnectingSwingTick = now;
		}
		reachSamples.addLast(new ReachSample(now, minDist));
		// The while loop keeps the cap at 20 after every add.
		while (reachSamples.size() > MAX_REACH_SAMPLES) {
			reachSamples.removeFirst();
		}
		// NO-LOOK-HIT: flag when even the best look error, after leniency, is outside the cone.
		if (minLookErr > NOLOOK_CONE_DEGREES) {
			lastNoLookAngle = minLookErr;
			noLookTimestamps.addLast(now);
			pruneOld(noLookTimestamps, now, NOLOOK_WINDOW_TICKS);
		}
	}

	/** Hitboxes of every sample from the last `ticks` ticks. */
	public List<class_238> recentHitboxes(long now, int ticks) {
		List<class_238> out = new ArrayList<>();
		for (PositionSample ps : positionHistory) {
			// The bound is inclusive, so ticks = 0 returns only the sample for now.
			if (now - ps.tick() <= ticks) {
				out.add(ps.hitbox());
			}
		}
		return out;
	}

	/** True if the player was airborne at any of the last AIRBORNE_LOOKBACK_TICKS sampled ticks. */
	public boolean wasAirborneRecently(long now) {
		// Inclusive, so a sample exactly 10 ticks old still counts.
		return lastAirborneTick != Long.MIN_VALUE && now - lastAirborneTick <= AIRBORNE_LOOKBACK_TICKS;
	}

	/** A melee hit landed *announced as a crit but with no falling state* — the crit-hack signature. */
	public void recordSuspiciousCrit(long now) {
		fakeCritTimestamps.addLast(now);
		pruneOld(fakeCritTimestamps, now, FAKE_CRIT_WINDOW_TICKS);
	}

	/** A local melee hit connected with this player. Records the state so
	 *  checkKnockbackWindow() can measure the knockback after KB_MEASURE_WINDOW_TICKS. */
	public void markHitByLocalPlayer(class_1657 target, long now, float attackCharge) {
		lastLocalHitTick = now;
		// Low-charge hits deal reduced knockback, so they don't count toward anti-KB.
		if (attackCharge < MIN_ATTACK_CHARGE_FOR_KB) {
			hitByLocalPlayerTick = -1L;
			posAtHitByLocalPlayer = null;
			targetWasBlockingAtHit = false;
			return;
		}
		// A new full-charge hit overwrites a pending one and restarts the 4-tick wait.
		hitByLocalPlayerTick = now;
		posAtHitByLocalPlayer = target.method_19538();
		targetWasBlockingAtHit = target.method_6115() && target.method_6030().method_7976() == class_1839.field_8949;
	}

	private void checkKnockbackWindow(class_1657 subject, long now) {
		if (hitByLocalPlayerTick < 0) {
			return; // no hit currently awaiting measurement
		}
		// Displacement is the straight 3D distance between the position at the hit and the
		// position at least 4 ticks later.
		if (now - hitByLocalPlayerTick >= KB_MEASURE_WINDOW_TICKS) {
			// Hits on a blocking target are never scored, but they still clear the pending state.
			if (!targetWasBlockingAtHit) {
				double displacement = subject.method_19538().method_1022(posAtHitByLocalPlayer);
				if (displacement < KB_MIN_DISPLACEMENT) {
					// Timestamps added here are pruned by decayWindows on later ticks.
					lowKnockbackTimestamps.addLast(now);
				}
			}
			hitByLocalPlayerTick = -1L;
			posAtHitByLocalPlayer = null;
			targetWasBlockingAtHit = false;
		}
	}

	/**
	 * This reads the state without pruning it; the counts are as fresh as the last recordTick.
	 * Event times use the wall clock, not ticks.
	 */
	public MeldeVikResult evaluate() {
		MeldeVikConfig cfg = MeldeVikConfig.get();
		StringBuilder reasons = new StringBuilder();
		int score = 0;
		int flagCount = 0;
		List<FlagEvent> events = new ArrayList<>();
		long nowMs = System.currentTimeMillis();

		// Reach: flag when enough recent samples exceed the configured threshold.
		double maxReach = 0.0;
		int reachOver = 0;
		for (ReachSample s : reachSamples) {
			if (s.distance() > maxReach) {
				maxReach = s.distance();
			}
			if (s.distance() > cfg.reachThreshold) {
				reachOver++;
			}
		}
		boolean reachFlag = cfg.reachEnabled && reachOver >= REACH_MIN_SAMPLES_OVER;
		if (reachFlag) {
			reasons.append(String.format("reach ~%.2fm; ", maxReach));
			score += 2;
			flagCount++;
			events.add(new FlagEvent(nowMs, FlagEvent.MODERATE, "Reach", String.format("%.2f blocks", maxReach)));
		}

		// No-look-hit: repeated melee hits landing far off the target's bounding box.
		boolean noLookFlag = cfg.aimEnabled && noLookTimestamps.size() >= NOLOOK_ALERT_COUNT;
		if (noLookFlag) {
			reasons.append("hits landing while not looking at you (KillAura); ");
			score += 3; // weightier than reach alone
			flagCount++;
			events.add(new FlagEvent(nowMs, FlagEvent.SEVERE, "No-look hit", String.format("%.0f\u00b0 off-angle", lastNoLookAngle)));
		}

		// Aim snaps: a single fast turn alone is not enough; require a huge
		// per-tick delta plus several snaps close together while engaged.
		boolean aimSnapFlag = false;
		int rotCount = rotationDeltaSamples.size();
		// Twenty rotation samples means at least 21 recorded ticks, because the first tick yields
		// none.
		if (cfg.aimEnabled && rotCount >= 20) {
			double maxDelta = 0.0;
			for (double d : rotationDeltaSamples) {
				if (d > maxDelta) {
					maxDelta = d;
				}
			}
			// Count snaps within 20 ticks of the newest one; require a burst,
			// not a single spike.
			int strongSnapsInWindow = 0;
			// When there are no snaps the loop does not run, so MIN_VALUE is never subtracted
			// from.
			long newestSnapTick = snaps.isEmpty() ? Long.MIN_VALUE : snaps.peekLast().tick();
			for (Snap s : snaps) {
				// Any snap above 55° counts here; only maxDelta has to exceed 100°, and it may
				// come from a different tick in the last 40.
				if (newestSnapTick - s.tick() <= 20L) {
					strongSnapsInWindow++;
				}
			}
			if (engaged && maxDelta > AIM_SNAP_THRESHOLD && strongSnapsInWindow >= 2) {
				aimSnapFlag = true;
				reasons.append("repeated instant aim snaps; ");
				score += 2;
				flagCount++;
				events.add(new FlagEvent(nowMs, FlagEvent.MODERATE, "Aim snap", String.format("%.0f\u00b0 in 1 tick", maxDelta)));
			}

			// Rapid target-switching: several snaps in opposite yaw directions
			// inside the short window.
			if (engaged && hasDirectionalTargetSwitch(TARGET_SWITCH_WINDOW_TICKS)) {
				reasons.append("rapid target-switching (KillAura pattern); ");
				score += 2;
				flagCount++;
				events.add(new FlagEvent(nowMs, FlagEvent.MODERATE, "Target-switch", "rapid flick between targets"));
			}
		}

		// Combo: KillAura almost always = snaps + out-of-reach.
		if (reachFlag && aimSnapFlag) {
			reasons.append("KillAura pattern (snap+reach); ");
			score += 2;
		}
		// Combo: hits both out of reach AND off-angle; stronger than either alone.
		if (reachFlag && noLookFlag) {
			reasons.append("KillAura pattern (reach+no-look); ");
			score += 2;
		}

		// Crit-hack: repeated "critical" hits while the player wasn't actually falling.
		// Gated on the player having landed a melee hit recently (activeInFight).
		if (cfg.critsEnabled && activeInFight && fakeCritTimestamps.size() >= FAKE_CRIT_ALERT_COUNT) {
			reasons.append("critical hits while not falling (possible crit-hack); ");
			score += 2;
			flagCount++;
			events.add(new FlagEvent(nowMs, FlagEvent.MODERATE, "Fake crit", "crit on flat ground"));
		}

		// Anti-knockback: repeated hits that produced no observable displacement.
		// Only counted while the player is near the local player.
		if (cfg.antiKbEnabled && nearbyLocal && lowKnockbackTimestamps.size() >= KB_ALERT_COUNT) {
			reasons.append("little/no knockback taken (possible anti-KB); ");
			score += 2;
			flagCount++;
			events.add(new FlagEvent(nowMs, FlagEvent.MODERATE, "Anti-knockback", "suppressed knockback"));
		}

		// Auto-totem: repeated totem re-equips inside a few ticks.
		// Gated on a nearby opponent; a single re-equip is noise, repeats aren't.
		if (cfg.autoTotemEnabled && nearbyLocal && autoTotemTimestamps.size() >= AUTOTOTEM_ALERT_COUNT) {
			reasons.append("totem re-equipped faster than humanly possible (auto-totem); ");
			score += 2;
			flagCount++;
			events.add(new FlagEvent(nowMs, FlagEvent.MODERATE, "Auto-totem", "instant re-equip"));
		}

		// Blink / lag-switch: the player repeatedly stays frozen then catches up
		// faster than the lawful movement speed allows.
		if (cfg.blinkEnabled && nearbyLocal && blinkTimestamps.size() >= BLINK_ALERT_COUNT) {
			reasons.append("repeated impossible catch-up after freezes (possible blink/lag-switch); ");
			score += 2;
			flagCount++;
			events.add(new FlagEvent(nowMs, FlagEvent.MODERATE, "Blink",
					String.format("caught up %.1fm too fast", lastBlinkCatchup)));
		}

		// A single flag is enough to mark the player suspicious.
		boolean suspicious = flagCount >= 1;
		// This strips the trailing "; " left by the last appended reason.
		String reasonText = reasons.length() == 0 ? "no anomaly" : reasons.substring(0, reasons.length() - 2);
		return new MeldeVikResult(suspicious, reasonText, score, flagCount, events);
	}

	/** True if at least three snaps within `windowTicks` of the newest one
	 *  include both yaw directions. */
	private boolean hasDirectionalTargetSwitch(long windowTicks) {
		if (snaps.size() < 3) {
			return false;
		}
		long newest = snaps.peekLast().tick();
		int count = 0;
		boolean sawPositive = false;
		boolean sawNegative = false;
		for (Snap s : snaps) {
			if (newest - s.tick() <= windowTicks) {
				count++;
				if (s.yawSign() > 0) {
					sawPositive = true;
				} else if (s.yawSign() < 0) {
					sawNegative = true;
				}
			}
		}
		// For example, snaps at ticks 100 (+), 102 (-) and 104 (+) pass with window 6.
		return count >= 3 && sawPositive && sawNegative;
	}

	/** Distance from the eye to the closest point of the box. */
	private static double eyeToBoxDistance(class_243 eye, class_238 box) {
		double cx = clamp(eye.field_1352, box.field_1323, box.field_1320);
		double cy = clamp(eye.field_1351, box.field_1322, box.field_1325);
		double cz = clamp(eye.field_1350, box.field_1321, box.field_1324);
		double dx = eye.field_1352 - cx;
		double dy = eye.field_1351 - cy;
		double dz = eye.field_1350 - cz;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private static double clamp(double v, double lo, double hi) {
		// A value below lo returns lo; otherwise the result is capped at hi.
		return v < lo ? lo : Math.min(v, hi);
	}

	private static void pruneOld(Deque<Long> deque, long now, long maxAgeTicks) {
		// Strictly older than maxAgeTicks is dropped, so an entry exactly at the limit stays.
		while (!deque.isEmpty() && now - deque.peekFirst() > maxAgeTicks) {
			deque.removeFirst();
		}
	}
}
