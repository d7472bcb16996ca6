/*
 * get builds the shared instance once through load. load parses the file and clamps it, or falls
 * back to defaults and writes them. save writes a temporary sibling file first and then moves it
 * over the target.
 */
package com.meldevik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared settings object loaded lazily from meldevik.json in the Fabric config directory;
 * Gson reads and writes the public fields.
 */
public class MeldeVikConfig {
	public enum WarningMode { HUD, CHAT, SILENT }

	private static final Logger LOGGER = LoggerFactory.getLogger("MeldeVik");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static MeldeVikConfig instance;

	/**
	 * synchronized, so simultaneous first calls still load only one instance.
	 */
	public static synchronized MeldeVikConfig get() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	public boolean reachEnabled = true;
	public boolean aimEnabled = true;
	public boolean critsEnabled = true;
	public boolean antiKbEnabled = true;
	public boolean autoTotemEnabled = true;
	public boolean blinkEnabled = false;

	public boolean anonymousMode = false;
	/**
	 * Limited to the range 3.0 to 6.0, but only when loaded from a file.
	 */
	public double reachThreshold = 3.2;

	public WarningMode warningMode = WarningMode.HUD;

	/**
	 * Whatever the file says, clampAll forces this to false and the radius to 128.0.
	 */
	public boolean duelModeEnabled = false;
	public double duelRadius = 128.0;

	public boolean worldMarkerEnabled = true;


	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("meldevik.json");
	}

	private static MeldeVikConfig load() {
		Path p = path();
		if (Files.exists(p)) {
			try (Reader r = Files.newBufferedReader(p)) {
				MeldeVikConfig cfg = GSON.fromJson(r, MeldeVikConfig.class);
				// A null parse result, such as from an empty file, or any read or parse exception,
				// falls through to defaults. Those defaults are then saved over the existing file.
				if (cfg != null) { cfg.clampAll(); return cfg; }
			} catch (Exception e) {
				LOGGER.warn("[MeldeVik] couldn't read config, falling back to defaults", e);
			}
		}
		MeldeVikConfig cfg = new MeldeVikConfig();
		cfg.save();
		return cfg;
	}

	public void clampAll() {
		reachThreshold = clamp(reachThreshold, 3.0, 6.0);
		// Missing or unmappable warningMode values are left null by Gson and replaced with HUD
		// here.
		if (warningMode == null) warningMode = WarningMode.HUD;
		// duel mode stays pinned off with its default radius
		duelModeEnabled = false;
		duelRadius = 128.0;
	}

	/**
	 * Writes meldevik.json.tmp and then moves it, atomically where the filesystem allows. On an
	 * IOException it logs and deletes the temporary file, leaving the target as it was unless the
	 * move had already happened.
	 */
	public void save() {
		Path target = path();
		Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
		try {
			try (Writer w = Files.newBufferedWriter(tmp)) {
				GSON.toJson(this, w);
			}
			try {
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			LOGGER.warn("[MeldeVik] couldn't write config", e);
			try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
		}
	}

	/**
	 * Example: 2.5 with bounds 3.0 to 6.0 gives 3.0, and 7.0 gives 6.0.
	 */
	private static double clamp(double v, double lo, double hi) {
		if (v < lo) return lo;
		return Math.min(v, hi);
	}
}
