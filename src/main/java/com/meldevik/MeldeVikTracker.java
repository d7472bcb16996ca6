package com.meldevik;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;

/**
 * Per-player findings. Entries persist until removed or cleared: a single weak flag is a yellow
 * "suspected", and it turns red "cheater" only once multiple detectors agree. Verdicts never drop.
 * A floating head marker is shown only for recent flags.
 */
public class MeldeVikTracker {
    public enum Verdict {
        CLEAR, SUSPECTED, CHEATER;

        /** Display color for this verdict. */
        public class_124 color() {
            return switch (this) {
                case CLEAR -> class_124.field_1080;
                case SUSPECTED -> class_124.field_1054;
                case CHEATER -> class_124.field_1061;
            };
        }

        public String label() {
            return switch (this) {
                case CLEAR -> "clear";
                case SUSPECTED -> "SUSPECTED";
                case CHEATER -> "CHEATER";
            };
        }
    }

    public static final class Entry {
        public final UUID uuid;
        public String name;
        public Verdict verdict = Verdict.CLEAR;
        public String lastReason = "";
        public int peakScore = 0;
        public int peakFlagCount = 0;
        /** REAL (wall-clock) millis of the last cheat flag — drives how long the head marker lingers. */
        public long lastFlagRealMs = 0L;
        /** Capped timeline of the flag events they hit on. */
        public final Deque<FlagEvent> timeline = new ArrayDeque<>();

        Entry(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    /**
     * Insertion order is kept, so snapshot() and name lookup see players in first-seen order.
     * Every access to the map goes through a synchronized static method.
     */
    private static final Map<UUID, Entry> entries = new LinkedHashMap<>();

    private static final long TIMELINE_THROTTLE_MS = 2500;
    private static final int TIMELINE_MAX = 40;
    public static final long MARKER_LINGER_MS = 5 * 60 * 1000L; // how long a head flag shows after the last cheat hit

    /** Called every time a detector cheat-flags a player. Sets/raises their verdict, logs the hit. */
    public static synchronized void recordFlag(UUID uuid, String name, int score, int flagCount,
                                               String reason, List<FlagEvent> events) {
        // The name passed here only seeds a new entry. It is then overwritten with the latest name
        // either way.
        Entry e = entries.computeIfAbsent(uuid, u -> new Entry(u, name));
        e.name = name;
        // 1 corroborating detector = suspected (yellow); 2+ agreeing = cheater (red). Never downgrade.
        Verdict newVerdict = flagCount >= 2 ? Verdict.CHEATER : Verdict.SUSPECTED;
        // Relies on the declaration order CLEAR < SUSPECTED < CHEATER, so reordering the enum
        // changes the ranking.
        if (newVerdict.ordinal() > e.verdict.ordinal()) e.verdict = newVerdict;
        if (score > e.peakScore) e.peakScore = score;
        // The "why" shown is the highest-evidence yet (most corroborating detectors); ties keep the
        // latest so the reason stays fresh while a player is actively flagged.
        if (flagCount >= e.peakFlagCount) e.lastReason = reason;
        if (flagCount > e.peakFlagCount) e.peakFlagCount = flagCount;
        e.lastFlagRealMs = System.currentTimeMillis();
        mergeTimeline(e, events);
    }

    /**
     * Appends events to the timeline, skipping an event if that same label was already logged within
     * TIMELINE_THROTTLE_MS, so one burst doesn't eat every slot and squeeze out other evidence.
     */
    private static void mergeTimeline(Entry e, List<FlagEvent> events) {
        if (events == null) return;
        for (FlagEvent ev : events) {
            boolean recentSame = false;
            for (Iterator<FlagEvent> it = e.timeline.descendingIterator(); it.hasNext(); ) {
                FlagEvent prev = it.next();
                // Walks newest-first and stops at the first event older than the window. Example:
                // the same label at 1000 and 3000 ms is skipped, while 4000 vs 1000 ms is kept.
                if (ev.timeMillis() - prev.timeMillis() > TIMELINE_THROTTLE_MS) break;
                if (prev.label().equals(ev.label())) { recentSame = true; break; }
            }
            if (!recentSame) {
                e.timeline.addLast(ev);
                while (e.timeline.size() > TIMELINE_MAX) e.timeline.removeFirst();
            }
        }
    }

    /** Register a sighting (so we know their name/UUID) without changing their verdict. */
    public static synchronized void recordSighting(UUID uuid, String name) {
        // A sighting can create a CLEAR entry, so entries exist without any flag. shouldShowMarker
        // filters those out.
        entries.computeIfAbsent(uuid, u -> new Entry(u, name)).name = name;
    }

    public static synchronized Entry get(UUID uuid) {
        return entries.get(uuid);
    }

    /** Lookup by UUID, falling back to a name match when the UUID isn't known. */
    public static synchronized Entry getByUuidOrName(UUID uuid, String name) {
        Entry e = entries.get(uuid);
        if (e != null) return e;
        if (name == null) return null;
        // If several entries share a name, the first in insertion order wins.
        for (Entry candidate : entries.values()) if (name.equals(candidate.name)) return candidate;
        return null;
    }

    public static synchronized List<Entry> snapshot() {
        // The list is a copy, but the Entry objects are the live ones and are not locked when
        // read.
        return new ArrayList<>(entries.values());
    }

    /**
     * Head-marker eligibility: a not-clear verdict whose last cheat flag was within MARKER_LINGER_MS
     * of REAL wall-clock time.
     */
    public static synchronized boolean shouldShowMarker(UUID uuid) {
        Entry e = entries.get(uuid);
        if (e == null || e.verdict == Verdict.CLEAR) return false;
        // Uses wall-clock time, so a system clock change shortens or extends the linger period.
        return System.currentTimeMillis() - e.lastFlagRealMs <= MARKER_LINGER_MS;
    }

    public static synchronized void clear() {
        entries.clear();
    }

    public static synchronized void remove(UUID uuid) {
        entries.remove(uuid);
    }

    /** Deterministic generated label for a player in anonymous mode. */
    public static String pseudonym(UUID uuid) {
        // Keeps only 16 bits of the hash, giving 65536 possible labels, so two players can receive
        // the same pseudonym.
        return "Player_" + String.format("%04X", uuid.hashCode() & 0xFFFF);
    }
}
