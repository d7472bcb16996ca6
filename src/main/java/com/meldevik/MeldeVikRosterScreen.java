package com.meldevik;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The MeldeVik session roster: a centered, fixed-width list of every player
 * flagged this session.
 *
 * <p>Each flagged player is one row (arrow + name + verdict + Copy + ✖); the +/-
 * arrow expands the row INLINE to reveal that player's "what was spotted" timeline.
 * Arrow-expand state is kept in a static set so it survives screen hops.
 *
 * <p>Closing (Esc / Done / J) returns to the screen that opened it.
 *
 * <p>Anonymous mode: each name shows a stable pseudonym on screen, while Copy
 * and "Copy all" still copy the real names.
 */
public class MeldeVikRosterScreen extends class_437 {

    private static final int ROW_H = 20;
    private static final int GAP = 4;
    private static final int ARROW_W = 18;   // expand/collapse toggle
    private static final int NAME_W = 130;
    private static final int VERDICT_W = 110;
    private static final int COPY_W = 60;
    private static final int DEL_W = 22;     // ✖ delete one entry
    private static final int REASON_LINE_H = 10;
    private static final int REASON_PAD = 4;

    private final class_437 parent;

    // Scroll state for the roster list.
    private int scrollOffset = 0;
    private int contentBottomY = 0;
    // Row UUIDs and heights as the last init laid out their buttons.
    private List<Object> laidOut = List.of();

    // UUIDs whose timeline section is currently expanded. Static on purpose — it
    // outlives any one screen instance so an expanded row stays expanded when the
    // player leaves the roster and comes back.
    private static final Set<UUID> expanded = new HashSet<>();

    public MeldeVikRosterScreen(class_437 parent) {
        super(class_2561.method_43470("MeldeVik — Session Roster"));
        this.parent = parent;
    }

    @Override public boolean method_25421() { return false; } // never pause single-player

    /**
     * The total is 18 + 4 + 130 + 110 + 8 + 60 + 4 + 22 = 356 pixels, whatever the screen width.
     */
    private int listWidth() {
        // Fixed width: arrow + name + verdict + Copy + ✖ columns.
        return ARROW_W + GAP + NAME_W + VERDICT_W + 8 + COPY_W + GAP + DEL_W;
    }

    /** Height a row takes: the header plus a gap, plus the timeline block when expanded. */
    private int rowHeight(MeldeVikTracker.Entry e) {
        // The render loop uses this same height, which keeps the drawn text in line with the
        // buttons built in init.
        int h = ROW_H + GAP;
        if (expanded.contains(e.uuid)) {
            // An empty timeline still reserves one line for the "no detailed events recorded"
            // text. Three events give 24 + 4 + 30 + 4 = 62.
            int lines = Math.max(1, e.timeline.size());
            h += REASON_PAD + lines * REASON_LINE_H + REASON_PAD;
        }
        return h;
    }

    /** The name to show: real name, or a stable pseudonym when anon is on. */
    private static String displayName(MeldeVikTracker.Entry e) {
        return MeldeVikConfig.get().anonymousMode ? MeldeVikTracker.pseudonym(e.uuid) : e.name;
    }

    /** Local-time HH:MM:SS for a timeline event. */
    private static String clockOf(long epochMillis) {
        // The time uses the system default zone and is zero-padded, for example 09:05:03.
        LocalTime t = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalTime();
        return String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
    }

    /** Snapshot excluding CLEAR entries — only show players who actually got flagged. */
    private List<MeldeVikTracker.Entry> flaggedEntries() {
        List<MeldeVikTracker.Entry> flagged = new ArrayList<>();
        for (MeldeVikTracker.Entry e : MeldeVikTracker.snapshot()) {
            if (e.verdict != MeldeVikTracker.Verdict.CLEAR) flagged.add(e);
        }
        return flagged;
    }

    /** Each row's UUID and height, in order: what the buttons built in init line up with. */
    private List<Object> layoutOf(List<MeldeVikTracker.Entry> flagged) {
        List<Object> layout = new ArrayList<>();
        for (MeldeVikTracker.Entry e : flagged) {
            layout.add(e.uuid);
            layout.add(rowHeight(e));
        }
        return layout;
    }

    @Override
    protected void method_25426() { // init()
        List<MeldeVikTracker.Entry> flagged = flaggedEntries();
        laidOut = layoutOf(flagged);

        int listW = listWidth();
        int listX = (this.field_22789 - listW) / 2;
        int listTopY = 40;                 // below the title at y=14
        int listBottomY = this.field_22790 - 40; // above the bottom button row

        // Variable row heights (expanded timelines), shifted by scrollOffset, so
        // layout is a running cursor rather than i * (ROW_H + GAP).
        int logicalY = listTopY - scrollOffset;

        for (MeldeVikTracker.Entry e : flagged) {
            final int rowY = logicalY;
            // A row that is only partly inside the list area still counts as visible.
            boolean visible = rowY + ROW_H > listTopY && rowY < listBottomY;
            final boolean isOpen = expanded.contains(e.uuid);

            // +/- expand toggle — click to reveal that player's timeline inline.
            class_4185 arrow = class_4185.method_46430(
                    class_2561.method_43470(isOpen ? "-" : "+")
                            .method_27695(class_124.field_1054, class_124.field_1067),
                    button -> {
                        // This reads the set at click time instead of using isOpen, so the toggle
                        // acts on the current state.
                        if (expanded.contains(e.uuid)) expanded.remove(e.uuid);
                        else expanded.add(e.uuid);
                        this.method_41843(); // clearAndInit() — relayout to the new row height
                    })
                    .method_46434(listX, rowY, ARROW_W, ROW_H)
                    .method_46431();
            // Off-screen buttons are hidden and inactive, so rows scrolled out of the list area
            // cannot take clicks over the title or the bottom buttons.
            arrow.field_22764 = visible;
            arrow.field_22763 = visible;
            this.method_37063(arrow);

            // The 8 is the gap after the verdict column, so Copy starts at listX + 270 and ✖ at
            // copyX + 64.
            int copyX = listX + ARROW_W + GAP + NAME_W + VERDICT_W + 8;
            class_4185 copyBtn = class_4185.method_46430(
                    class_2561.method_43470("Copy").method_27692(class_124.field_1075),
                    b -> {
                        if (this.field_22787 != null && this.field_22787.field_1774 != null) {
                            // Always copies the REAL name, even in anon mode.
                            this.field_22787.field_1774.method_1455(e.name);
                            // The "Copied!" label lasts only until the next relayout, because
                            // every init creates fresh buttons.
                            b.method_25355(class_2561.method_43470("Copied!").method_27692(class_124.field_1060));
                        }
                    })
                    .method_46434(copyX, rowY, COPY_W, ROW_H)
                    .method_46431();
            copyBtn.field_22764 = visible;
            copyBtn.field_22763 = visible;
            this.method_37063(copyBtn);

            // ✖ Delete THIS entry only — strips it from the log and the scanner.
            int delX = copyX + COPY_W + GAP;
            class_4185 delBtn = class_4185.method_46430(
                    class_2561.method_43470("✖").method_27692(class_124.field_1061),
                    b -> {
                        // The entry is removed from the tracker before relayout so the rebuilt
                        // list no longer contains it. Dropping the UUID from the static set keeps
                        // it from staying expanded if the same player is flagged again.
                        MeldeVikTracker.remove(e.uuid);
                        MeldeVik.getInstance().forgetPlayer(e.uuid);
                        expanded.remove(e.uuid);
                        this.method_41843();
                    })
                    .method_46434(delX, rowY, DEL_W, ROW_H)
                    .method_46431();
            delBtn.field_22764 = visible;
            delBtn.field_22763 = visible;
            this.method_37063(delBtn);

            logicalY += rowHeight(e);
        }
        // Adding scrollOffset back gives the bottom as if unscrolled, so the scroll clamp does not
        // depend on the current offset.
        contentBottomY = logicalY + scrollOffset; // content bottom as if unscrolled

        // Bottom button row.
        int bottomY = this.field_22790 - 26;
        // Three buttons with two gaps share the list width: (356 - 8) / 3 = 116 each.
        int thirdW = (listW - GAP * 2) / 3;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Copy all"),
                button -> copyAllNames())
                .method_46434(listX, bottomY, thirdW, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Clear log").method_27692(class_124.field_1061),
                button -> {
                    MeldeVikTracker.clear();
                    MeldeVik.getInstance().forgetAllPlayers();
                    expanded.clear();
                    // Once the log is emptied the old offset has no meaning, so scrolling starts
                    // again from the top.
                    scrollOffset = 0;
                    this.method_41843();
                })
                .method_46434(listX + thirdW + GAP, bottomY, thirdW, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"),
                button -> method_25419()) // close()
                .method_46434(listX + (thirdW + GAP) * 2, bottomY, thirdW, 20)
                .method_46431());
    }

    /**
     * Copies every flagged name (plus verdict + reason) as one chat-paste list.
     * Always uses the real names.
     */
    private void copyAllNames() {
        StringBuilder sb = new StringBuilder();
        // CLEAR entries are skipped here just as in flaggedEntries, so the copied list matches the
        // rows on screen. Each line reads like "name — label (2 flags): reason".
        for (MeldeVikTracker.Entry e : MeldeVikTracker.snapshot()) {
            if (e.verdict == MeldeVikTracker.Verdict.CLEAR) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(e.name).append(" — ").append(e.verdict.label())
              .append(" (").append(e.peakFlagCount).append(" flag")
              .append(e.peakFlagCount == 1 ? "" : "s").append("): ")
              .append(e.lastReason);
        }
        // If nothing is flagged, the clipboard is left as it was.
        if (sb.length() > 0 && this.field_22787 != null && this.field_22787.field_1774 != null) {
            this.field_22787.field_1774.method_1455(sb.toString());
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int scrollAmount = 20;
        // The cast truncates toward zero, so a wheel step smaller than 0.05 moves nothing.
        // Scrolling up (positive amount) lowers the offset and reveals rows nearer the top.
        scrollOffset -= (int) (verticalAmount * scrollAmount);

        // These offsets must match listTopY and listBottomY in init and render. contentBottomY
        // comes from the most recent init, so the clamp uses the layout from before this scroll.
        // For example, three collapsed rows end at 40 + 3 * 24 = 112, giving contentH 72; on a
        // 240-high screen viewH is 160, so max is 0 and the list cannot scroll.
        int viewH = this.field_22790 - 40 - 40;     // listBottomY - listTopY
        int contentH = contentBottomY - 40;         // content bottom - listTopY
        int max = Math.max(0, contentH - viewH);
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > max) scrollOffset = max;

        // Buttons sit at absolute positions, so every scroll step rebuilds them at the new offset.
        this.method_41843(); // clearAndInit() to reposition all rows

        return true; // consume the event
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // A new flagged player or a longer open timeline moves the rows, so the buttons are rebuilt
        // to match before anything is drawn.
        List<MeldeVikTracker.Entry> flagged = flaggedEntries();
        if (!layoutOf(flagged).equals(laidOut)) this.method_41843();
        super.method_25394(context, mouseX, mouseY, delta);

        // Title.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFF);

        int listW = listWidth();
        int listX = (this.field_22789 - listW) / 2;
        int listTopY = 40;
        int listBottomY = this.field_22790 - 40;

        // Returning early skips the timeline loop as well, which is fine because nothing is
        // flagged.
        if (flagged.isEmpty()) {
            class_2561 empty = class_2561.method_43470("No one has been flagged this session.")
                    .method_27692(class_124.field_1080);
            int w = this.field_22793.method_27525(empty);
            context.method_27535(this.field_22793, empty,
                    (this.field_22789 - w) / 2, listTopY + 10, 0xAAAAAA);
            return;
        }

        int contentX = listX + ARROW_W + GAP;   // text block after the +/- toggle
        // This starts from the same cursor as init, so each header line lands on its row of
        // buttons.
        int rowY = listTopY - scrollOffset;

        for (MeldeVikTracker.Entry e : flagged) {
            // Header line: name + verdict label + flag count (skipped if off-screen).
            if (rowY + ROW_H > listTopY && rowY < listBottomY) {
                // Only the on-screen name is pseudonymised. Both Copy actions still use e.name.
                class_2561 nameLine = class_2561.method_43470(displayName(e))
                        .method_27695(class_124.field_1068, class_124.field_1067);
                context.method_27535(this.field_22793, nameLine, contentX, rowY + 6, 0xFFFFFF);

                String verdictStr = e.verdict.label() + " (" + e.peakFlagCount
                        + " flag" + (e.peakFlagCount == 1 ? "" : "s") + ")";
                class_2561 verdictLine = class_2561.method_43470(verdictStr)
                        .method_27695(e.verdict.color(), class_124.field_1067);
                context.method_27535(this.field_22793, verdictLine,
                        contentX + NAME_W + GAP, rowY + 6, 0xFFFFFF);
            }

            // Expanded timeline — each flag with its time and a color-coded bullet.
            if (expanded.contains(e.uuid)) {
                int ry = rowY + ROW_H + REASON_PAD;
                if (e.timeline.isEmpty()) {
                    if (ry + REASON_LINE_H > listTopY && ry < listBottomY) {
                        context.method_27535(this.field_22793,
                                class_2561.method_43470("no detailed events recorded").method_27692(class_124.field_1063),
                                contentX + 8, ry, 0x888888);
                    }
                } else {
                    for (FlagEvent ev : e.timeline) {
                        if (ry + REASON_LINE_H > listTopY && ry < listBottomY) {
                            class_2561 line = class_2561.method_43470(clockOf(ev.timeMillis()) + "  ")
                                    .method_27692(class_124.field_1063)
                                    .method_10852(class_2561.method_43470(ev.bullet() + " ").method_27692(ev.color()))
                                    .method_10852(class_2561.method_43470(ev.label() + " — " + ev.detail())
                                            .method_27692(class_124.field_1080));
                            context.method_27535(this.field_22793, line, contentX + 8, ry, 0xC8C8C8);
                        }
                        // The cursor advances even for lines outside the list area, so later lines
                        // keep their positions.
                        ry += REASON_LINE_H;
                    }
                }
            }

            rowY += rowHeight(e);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Pressing J closes the screen.
        if (keyCode == GLFW.GLFW_KEY_J) {
            method_25419(); // close()
            return true;
        }
        // Pass every other key on to the default handler.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Fall back to the global client instance if this screen has none.
        class_310 client = this.field_22787 != null ? this.field_22787 : class_310.method_1551();

        // Only attempt to set the screen if the client instance was successfully found
        if (client != null) {
            // This returns to whichever screen opened the roster, as passed to the constructor.
            client.method_1507(this.parent);
        }
    }

}
