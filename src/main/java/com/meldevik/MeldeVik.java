/*
 * Watches other players' combat from the client and raises alerts. Each client tick it
 * re-estimates server ticks per second and reads its own ping to decide whether combat data is
 * reliable. It then records and evaluates a per-UUID profile for every listed remote player. The
 * public damage, crit and totem callbacks feed the same profiles. Any suspicious evaluation goes
 * to alert, which always records it with MeldeVikTracker and then shows it through the HUD, chat
 * or log, subject to a per-player cooldown. Profiles are pruned every 200 counted ticks and
 * everything is cleared on disconnect.
 */
package com.meldevik;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_640;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeldeVik implements ClientModInitializer {
	/**
	 * Set in onInitializeClient, so getInstance returns null until that has run.
	 */
	private static MeldeVik instance;

	public static MeldeVik getInstance() {
		return instance;
	}

	/**
	 * Created lazily by profileFor. Entries are removed by pruning, forgetPlayer, forgetAllPlayers
	 * and reset.
	 */
	private final Map<UUID, PlayerCombatProfile> profiles = new HashMap<>();

	/**
	 * World tick of the last shown alert per player. A missing entry reads as 0, so while world
	 * time is below 100 even a player's first alert is not shown.
	 */
	private final Map<UUID, Long> lastAlertTickByPlayer = new HashMap<>();
	/**
	 * Minimum world-tick gap between visible alerts for one player; flags are still recorded in
	 * MeldeVikTracker during the cooldown.
	 */
	private static final long ALERT_COOLDOWN_TICKS = 100;

	/**
	 * Counts only ticks where both world and local player exist, so pruning pauses while either is
	 * missing.
	 */
	private long tickCounter = 0;

	private static final long PRUNE_INTERVAL_TICKS = 200;

	/**
	 * Zero means no sample has been taken yet, which makes updateReliability seed both sample
	 * fields on its next call.
	 */
	private long lastTpsSampleRealMs = 0;

	private long lastTpsSampleWorldTick = 0;
	private double estimatedServerTps = 20.0;
	/**
	 * Pushed into every tracked profile each tick through setDataReliable.
	 */
	private boolean combatDataReliable = true;
	private static final double MIN_RELIABLE_TPS = 18.0;

	/**
	 * An own ping of 200 or more marks data unreliable. An unknown ping of -1 does not.
	 */
	private static final int MAX_RELIABLE_OWN_PING = 200;

	private class_304 menuKey;
	private class_304 rosterKey;

	private static final String KEY_CATEGORY = "category.meldevik";

	@Override
	public void onInitializeClient() {
		instance = this;

		MeldeVikConfig.get();

		MeldeVikHud.register();
		MeldeVikWorldRenderer.register();

		menuKey = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.meldevik.menu",
				class_3675.class_307.field_1668,
				GLFW.GLFW_KEY_RIGHT_SHIFT,
				KEY_CATEGORY));
		rosterKey = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.meldevik.roster",
				class_3675.class_307.field_1668,
				GLFW.GLFW_KEY_J,
				KEY_CATEGORY));


		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Leaving early here also skips reliability sampling, box history and the tick counter
			// for this tick.
			if (client.field_1687 == null || client.field_1724 == null) return;

			updateReliability(client);

			// Keeps the newest 15 local bounding boxes, oldest first. onPlayerDamaged uses them
			// when the local player is hit.
			localBoxHistory.addLast(client.field_1724.method_5829());
			while (localBoxHistory.size() > LOCAL_BOX_HISTORY_TICKS) localBoxHistory.removeFirst();

			long now = client.field_1687.method_8510();

			// A screen is opened only while field_1755 is null, so a second true from method_1436
			// in the same tick cannot stack a second screen.
			while (menuKey != null && menuKey.method_1436()) {
				if (client.field_1755 == null) {
					client.method_1507(new MeldeVikScreen(null));
				}
			}

			while (rosterKey != null && rosterKey.method_1436()) {
				if (client.field_1755 == null) {
					client.method_1507(new MeldeVikRosterScreen(null));
				}
			}

			// Holds the UUIDs processed this tick. On prune ticks it becomes the keep-set, so a
			// player skipped on that exact tick loses both profile and cooldown.
			Set<UUID> seen = new HashSet<>();
			for (class_1657 p : client.field_1687.method_18456()) {
				if (p == client.field_1724) continue;
				// Players without a method_2871 entry, and all players when method_1562 is null,
				// get no profile and are left out of seen.
				if (client.method_1562() == null ||
						client.method_1562().method_2871(p.method_5667()) == null) continue;
				seen.add(p.method_5667());

				PlayerCombatProfile profile = profileFor(p.method_5667());
				// Each profile gets this tick's reliability before recordTick and evaluate run for
				// it.
				profile.setDataReliable(combatDataReliable);

				profile.recordTick(p, client.field_1724, now);

				MeldeVikResult result = profile.evaluate();
				if (result.suspicious()) {
					alert(p, result);
				}
			}

			// Pre-increment makes the first prune happen on the 200th counted tick, then every 200
			// after that.
			if (++tickCounter % PRUNE_INTERVAL_TICKS == 0) {
				pruneStaleProfiles(seen);
			}
		});

		// Only the local player's attacks on players are recorded, with the current world tick and
		// the attack charge from method_7261(0.5f). The callback returns class_1269.field_5811 on
		// every path.
		AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			class_310 client = class_310.method_1551();

			if (client.field_1724 != null && player == client.field_1724 && entity instanceof class_1657 target) {
				if (client.field_1687 != null) {
					float attackCharge = client.field_1724.method_7261(0.5f);
					profileFor(target.method_5667()).markHitByLocalPlayer(target, client.field_1687.method_8510(), attackCharge);
				}
			}
			return class_1269.field_5811;
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
	}

	/**
	 * Estimates server rate as world ticks per real second over windows of at least 1000 ms. For
	 * example, 17 ticks in 1000 ms gives 17.0, which is below 18, so data is unreliable. A ping of
	 * 250 also makes it unreliable.
	 */
	private void updateReliability(class_310 client) {
		long realMs = System.currentTimeMillis();
		long worldTick = client.field_1687.method_8510();
		if (lastTpsSampleRealMs == 0) {
			lastTpsSampleRealMs = realMs;
			lastTpsSampleWorldTick = worldTick;
		}
		// Between windows the previous estimate is kept. The first window always starts at 20.0.
		long dReal = realMs - lastTpsSampleRealMs;
		if (dReal >= 1000) {
			long dTicks = worldTick - lastTpsSampleWorldTick;
			estimatedServerTps = dTicks * 1000.0 / dReal;
			lastTpsSampleRealMs = realMs;
			lastTpsSampleWorldTick = worldTick;
		}
		// Stays -1 when there is no connection or no list entry for the local player.
		int ownPing = -1;
		if (client.method_1562() != null) {
			class_640 self = client.method_1562().method_2871(client.field_1724.method_5667());
			if (self != null) ownPing = self.method_2959();
		}
		combatDataReliable = estimatedServerTps >= MIN_RELIABLE_TPS
				&& (ownPing < 0 || ownPing < MAX_RELIABLE_OWN_PING);
	}

	private void pruneStaleProfiles(Set<UUID> currentlyVisible) {
		// retainAll on keySet removes the matching map entries, leaving only players in
		// currentlyVisible.
		profiles.keySet().retainAll(currentlyVisible);
		lastAlertTickByPlayer.keySet().retainAll(currentlyVisible);
	}

	/**
	 * Also drops the remembered melee attacker if it is this player, so onCritHit cannot attribute
	 * a later crit to them.
	 */
	public void forgetPlayer(UUID uuid) {
		profiles.remove(uuid);
		lastAlertTickByPlayer.remove(uuid);
		if (lastMeleeAttackerUuid != null && lastMeleeAttackerUuid.equals(uuid)) {
			lastMeleeAttackerUuid = null;
			lastMeleeDamageTick = Long.MIN_VALUE;
		}
	}

	/**
	 * Unlike reset, this keeps box history, tick counter, rate sampling and MeldeVikTracker state.
	 */
	public void forgetAllPlayers() {
		profiles.clear();
		lastAlertTickByPlayer.clear();
		lastMeleeAttackerUuid = null;
		lastMeleeDamageTick = Long.MIN_VALUE;
	}

	/**
	 * Set when a remote player melee-hits the local player. onCritHit reads it together with
	 * lastMeleeDamageTick.
	 */
	private UUID lastMeleeAttackerUuid = null;

	private long lastMeleeDamageTick = Long.MIN_VALUE;

	private static final int LOCAL_BOX_HISTORY_TICKS = 15;
	private final Deque<class_238> localBoxHistory = new ArrayDeque<>();

	/**
	 * Extra reach allowance for hits between two remote players. Hits on the local player use 0.
	 */
	private static final double REMOTE_REACH_MARGIN = 0.3;

	/**
	 * Extra look tolerance in degrees for hits between remote players. Hits on the local player
	 * use 0.
	 */
	private static final double REMOTE_LOOK_LENIENCY_DEG = 8.0;

	/**
	 * Number of ticks of victim box history requested from the victim's profile for third-party
	 * hits.
	 */
	private static final int VICTIM_BOX_WINDOW_TICKS = 15;


	/**
	 * Returns -1 when there is no connection or the player has no list entry.
	 */
	private int pingOf(class_310 client, class_1657 p) {
		if (client.method_1562() == null) return -1;
		class_640 e = client.method_1562().method_2871(p.method_5667());
		return e != null ? e.method_2959() : -1;
	}

	/**
	 * Handles only melee damage dealt by a listed remote player, where method_5526 returns the
	 * same entity as the attacker. Victim boxes and tolerances then depend on whether the victim
	 * is the local player.
	 */
	public void onPlayerDamaged(class_1657 victim, class_1282 source) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || client.field_1687 == null) return;

		if (!(source.method_5529() instanceof class_1657 attacker)) return;
		if (attacker == client.field_1724 || attacker == victim) return;

		boolean melee = source.method_5526() == attacker;
		if (!melee) return;
		if (client.method_1562() == null ||
				client.method_1562().method_2871(attacker.method_5667()) == null) return;

		long now = client.field_1687.method_8510();

		List<class_238> victimBoxes;
		double reachMargin;
		double lookLeniency;

		boolean victimIsLocal = (victim == client.field_1724);
		// For a local victim the boxes are the current box plus up to 15 recorded ones, with zero
		// margin and leniency.
		if (victimIsLocal) {
			// Remembered so that a crit arriving within two ticks can be tied to this attacker.
			lastMeleeAttackerUuid = attacker.method_5667();
			lastMeleeDamageTick = now;

			victimBoxes = new ArrayList<>();
			victimBoxes.add(client.field_1724.method_5829());
			victimBoxes.addAll(localBoxHistory);
			reachMargin = 0.0;
			lookLeniency = 0.0;
		} else {
			// Third-party fight: only watch fights near us between listed players
			// we already track.
			MeldeVikConfig cfg = MeldeVikConfig.get();
			double r = cfg.duelRadius;
			// Compared against r squared, so method_5858 is treated as a squared distance. With
			// the pinned radius of 128, the cutoff value is 16384.
			if (attacker.method_5858(client.field_1724) > r * r) return;
			if (client.method_1562().method_2871(victim.method_5667()) == null) return;

			PlayerCombatProfile victimProfile = profiles.get(victim.method_5667());
			// The victim needs an existing profile from the tick loop to supply box history;
			// otherwise the hit is dropped.
			if (victimProfile == null) return;
			victimBoxes = victimProfile.recentHitboxes(now, VICTIM_BOX_WINDOW_TICKS);
			// The victim's current box is appended after the recorded history.
			victimBoxes.add(victim.method_5829());

			reachMargin = REMOTE_REACH_MARGIN;
			lookLeniency = REMOTE_LOOK_LENIENCY_DEG;
		}

		PlayerCombatProfile profile = profileFor(attacker.method_5667());
		profile.recordMeleeHit(now, pingOf(client, attacker), victimBoxes, victimIsLocal,
				reachMargin, lookLeniency);

		MeldeVikResult result = profile.evaluate();
		if (result.suspicious()) {
			alert(attacker, result);
		}
	}

	/**
	 * Counts a crit on the local player as suspicious only when it comes within 2 ticks of the
	 * remembered melee hit and the attacker's profile shows no recent airborne state.
	 */
	public void onCritHit(class_1297 victim) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || client.field_1687 == null) return;

		long now = client.field_1687.method_8510();

		if (victim != client.field_1724) return;
		if (lastMeleeAttackerUuid == null) return;
		// Math.abs accepts the crit before or after the damage. With damage at tick 500, a crit at
		// 502 passes and one at 503 is ignored.
		if (Math.abs(now - lastMeleeDamageTick) > 2) return;

		UUID critterUuid = lastMeleeAttackerUuid;
		PlayerCombatProfile profile = profiles.get(critterUuid);
		if (profile == null) return;
		if (profile.wasAirborneRecently(now)) return;

		// Recorded before the entity lookup, so the crit still counts even if the attacker is no
		// longer in the world player list. Only the alert needs the entity.
		profile.recordSuspiciousCrit(now);

		class_1657 attacker = null;
		for (class_1657 p : client.field_1687.method_18456()) {
			if (p.method_5667().equals(critterUuid)) { attacker = p; break; }
		}
		if (attacker == null) return;

		MeldeVikResult result = profile.evaluate();
		if (result.suspicious()) {
			alert(attacker, result);
		}
	}

	/**
	 * Records totem pops only for remote players that already have a profile. This never creates a
	 * new profile.
	 */
	public void onTotemPop(class_1297 entity) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) return;

		if (!(entity instanceof class_1657 p)) return;

		if (p == client.field_1724) return;
		PlayerCombatProfile profile = profiles.get(p.method_5667());
		if (profile == null) return; // nothing watching this player yet
		profile.recordTotemPop(client.field_1687.method_8510());
	}


	private PlayerCombatProfile profileFor(UUID id) {
		return profiles.computeIfAbsent(id, u -> new PlayerCombatProfile());
	}


	private static final Logger LOGGER = LoggerFactory.getLogger("MeldeVik");

	/**
	 * The flag is always passed to MeldeVikTracker; only the on-screen or logged alert is
	 * rate-limited.
	 */
	private void alert(class_1657 suspect, MeldeVikResult result) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || client.field_1687 == null) return;

		MeldeVikTracker.recordFlag(suspect.method_5667(), suspect.method_5477().getString(),
				result.score(), result.flagCount(), result.reason(), result.events());

		MeldeVikConfig cfg = MeldeVikConfig.get();
		long now = client.field_1687.method_8510();
		long lastAlertTick = lastAlertTickByPlayer.getOrDefault(suspect.method_5667(), 0L);
		if (now - lastAlertTick < ALERT_COOLDOWN_TICKS) return; // still in cooldown
		// The cooldown is updated before the mode switch, so SILENT logging also starts a new
		// cooldown.
		lastAlertTickByPlayer.put(suspect.method_5667(), now);

		String name = cfg.anonymousMode ? MeldeVikTracker.pseudonym(suspect.method_5667())
				: suspect.method_5477().getString();

		// One flag gives "suspected" and two or more give "cheater", which also changes the
		// colour.
		boolean cheater = result.flagCount() >= 2;
		String verdictWord = cheater ? "cheater" : "suspected";
		class_124 verdictColor = cheater ? class_124.field_1061 : class_124.field_1054;

		String shortReason = shortReason(result);

		switch (MeldeVikConfig.get().warningMode) {
			case HUD -> {
				MeldeVikHud.push(name, verdictWord, shortReason, cheater);
			}
			case CHAT -> {
				// If field_1705 is null in CHAT mode, nothing is shown or logged, but the cooldown
				// has already started.
				if (client.field_1705 != null) {
					class_2561 line = class_2561.method_43470("[MeldeVik] ").method_27692(class_124.field_1080)
							.method_10852(class_2561.method_43470(name + " ").method_27695(class_124.field_1068, class_124.field_1067))
							.method_10852(class_2561.method_43470(verdictWord + " ").method_27695(verdictColor, class_124.field_1067))
							.method_10852(class_2561.method_43470(shortReason).method_27692(verdictColor));
					client.field_1705.method_1743().method_1812(line);
				}
			}
			case SILENT -> {
				LOGGER.info("[MeldeVik] {} {} {} ({} flags)", name, verdictWord, shortReason, result.flagCount());
			}
		}
	}

	/**
	 * Picks the first event with the highest severity, since a later one must be strictly greater
	 * to replace it. Known labels map to short names, unknown labels pass through, and an empty
	 * event list yields "cheating".
	 */
	private static String shortReason(MeldeVikResult result) {
		FlagEvent top = null;
		for (FlagEvent e : result.events()) {
			if (top == null || e.severity() > top.severity()) top = e;
		}
		if (top == null) return "cheating";
		return switch (top.label()) {
			case "Reach" -> "Reach";
			case "No-look hit", "Aim snap", "Target-switch" -> "KillAura";
			case "Fake crit" -> "Crits";
			case "Anti-knockback" -> "Anti-KB";
			case "Auto-totem" -> "Auto-totem";
			case "Blink" -> "Fake lag";
			default -> top.label();
		};
	}

	/**
	 * Registered for disconnect. Returns every field to its starting value and also clears
	 * MeldeVikTracker.
	 */
	public void reset() {
		profiles.clear();
		lastAlertTickByPlayer.clear();
		lastMeleeAttackerUuid = null;
		lastMeleeDamageTick = Long.MIN_VALUE;
		localBoxHistory.clear();
		tickCounter = 0;
		lastTpsSampleRealMs = 0;
		lastTpsSampleWorldTick = 0;
		estimatedServerTps = 20.0;
		combatDataReliable = true;
		MeldeVikTracker.clear();
	}
}
