/*
 * Builds a scrollable settings screen in which each row pairs a control bound to the shared
 * MeldeVikConfig with a "?" button that opens a help popup. Init gives every control a logical y,
 * kept in parallel lists. Scrolling subtracts scrollOffset from those y values and hides any row
 * that leaves the band between the title and the bottom bar. While helpTitle is non-null, the
 * render, click, scroll and key handlers draw only the popup and swallow input. The scrollbar and
 * OK-button geometry are recorded during render, and the mouse handlers read them afterwards.
 * Closing saves the config and switches back to the parent screen.
 */
package com.meldevik;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * The config/settings screen.
 *
 * Individual on/off toggles for each check + tuning. Controls are laid out in rows with a small
 * "?" button beside each one that opens a plain-language explanation — no jargon, written for people
 * who don't know what reach/killaura/etc. mean.
 */
public class MeldeVikScreen extends class_437 {
    /**
     * Shared height for every row control and for the popup's OK button; the visibility test in
     * updateWidgetPositions also assumes each row is this tall.
     */
    private static final int BTN_H = 18;           // control height
    private static final int HELP_W = 18;           // the "?" button
    private static final int GAP = 3;
    private static final int ROW_GAP = 2;
    private static final int SECTION_GAP = 6;
    /**
     * Full row width, split into a main control of 260 - 18 - 3 = 239 px and the help button.
     */
    private static final int ROW_W = 260;
    private static final int TITLE_H = 22;          // reserved top band
    private static final int BOTTOM_BAR_H = 30;     // reserved bottom band (the Done button)
    private static final int SCROLL_STEP = 20;

    /**
     * Headers keep their logical y so render can shift them by scrollOffset exactly like the
     * widgets.
     */
    private record Header(String text, int logicalY) {}

    private final class_437 parent;
    /**
     * Every control writes straight into this shared instance; nothing is persisted until the
     * screen closes.
     */
    private final MeldeVikConfig cfg = MeldeVikConfig.get();
    private final List<Header> headers = new ArrayList<>();
    private final List<class_339> scrollableWidgets = new ArrayList<>();
    private final List<Integer> widgetLogicalY = new ArrayList<>(); // parallel to scrollableWidgets
    private class_339 doneButton;

    private int rowX;
    private int nextLogicalY;
    private int contentBottomY;       // logical y just below the last control
    /**
     * Pixels scrolled down, held within 0..maxScroll() by clampScroll. Init does not reset it, so
     * it carries over when the layout is rebuilt.
     */
    private int scrollOffset;
    /**
     * The viewport is the band between the title strip and the bottom bar, in screen pixels.
     */
    private int viewportTop;
    private int viewportBottom;

    // Draggable scrollbar (the thin bar along the right edge of the control list). Geometry is
    // captured while rendering and used by mouseClicked/mouseDragged. scrollbarThumbH is 0 when
    // there's nothing to scroll.
    private static final int SCROLLBAR_W = 6;
    private int scrollbarX;
    private int scrollbarThumbY;
    private int scrollbarThumbH;
    /**
     * Set by a left press inside the scrollbar zone and cleared by a left release; while set, the
     * thumb is drawn brighter.
     */
    private boolean scrollbarDragging;

    // Simple on-screen "what is this?" popup details.
    private String helpTitle;
    /**
     * A non-null helpTitle is the "popup open" flag that every input and render handler checks
     * first.
     */
    private String helpBody;
    // Word-wrapped body lines cached per helpBody so we don't re-wrap every frame.
    private String cachedModalBody;
    private List<class_5481> cachedModalLines;
    /**
     * Hit rectangle of the popup's OK button, written each time the popup is drawn and read by the
     * click handler.
     */
    private int okBoxX, okBoxY, okBoxW, okBoxH;

    public MeldeVikScreen(class_437 parent) {
        // The render method draws this title centred in the top band.
        super(class_2561.method_43470("MeldeVik"));
        this.parent = parent;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        // Init can run more than once, so these lists are cleared to avoid duplicate headers and
        // widget entries. The wrap cache is dropped because the popup width depends on the screen
        // width.
        headers.clear();
        scrollableWidgets.clear();
        widgetLogicalY.clear();
        cachedModalBody = null;
        cachedModalLines = null;

        // Centres the column. For example, a width of 400 gives rowX = (400 - 260) / 2 = 70.
        rowX = (field_22789 - ROW_W) / 2;
        viewportTop = TITLE_H;
        // With a height of 240, the viewport runs from 22 to 210, which is 188 px.
        viewportBottom = field_22790 - BOTTOM_BAR_H;
        // Content starts at the top of the viewport, so at offset 0 the first section sits
        // directly under the title.
        nextLogicalY = viewportTop;

        section("What to look for");
        addToggle("Reach hacks", () -> cfg.reachEnabled, v -> cfg.reachEnabled = v, "Reach",
                "Warns when a player hits you from too far away. Normal reach is about 3 blocks.");
        addToggle("KillAura", () -> cfg.aimEnabled, v -> cfg.aimEnabled = v, "KillAura",
                "Warns when a player hits you with impossible aim — landing hits while not even looking at you, or snapping onto you instantly. This is the classic auto-attack cheat.");
        addToggle("Fake crits", () -> cfg.critsEnabled, v -> cfg.critsEnabled = v, "Fake crits",
                "Warns when a player lands critical hits on you without jumping. Real crits only happen while falling.");
        addToggle("Anti-knockback", () -> cfg.antiKbEnabled, v -> cfg.antiKbEnabled = v, "Anti-knockback",
                "Warns when a player barely gets pushed back when you hit them.");
        addToggle("Auto-totem", () -> cfg.autoTotemEnabled, v -> cfg.autoTotemEnabled = v, "Auto-totem",
                "Warns when a player swaps in a new totem instantly after one pops — faster than a person could.");
        addToggle("Fake lag", () -> cfg.blinkEnabled, v -> cfg.blinkEnabled = v, "Fake lag",
                "Warns when a player fakes lag to teleport around. Off by default — real lag can look the same, so it isn't fully reliable.");

        section("Reach threshold");
        addSlider(3.0, 6.0, cfg.reachThreshold, "Reach limit", "blocks", false, v -> cfg.reachThreshold = v,
                "Reach limit",
                "How far a hit must reach to count as cheating. Lower = stricter (more warnings). Higher = only catches obvious reach. 3.2 is a good default.");

        section("Warnings");
        addToggle("Anonymous mode (streamer)", () -> cfg.anonymousMode, v -> cfg.anonymousMode = v, "Anonymous mode",
                "Hides real names on screen (shows \"Player_1234\" instead). Good for streaming so viewers can't harass someone.");
        addModePicker(
                () -> switch (cfg.warningMode) {
                    case HUD -> "Warnings: big screen banner";
                    case CHAT -> "Warnings: private chat message";
                    case SILENT -> "Warnings: silent (log only)";
                },
                () -> cfg.warningMode = nextMode(cfg.warningMode), "Warning style",
                "Where warnings show up.\n\nScreen: on your screen.\nChat: in your chat only (nobody else sees it).\nSilent: nowhere — just saved to the log.");
        addToggle("Flag above players' heads", () -> cfg.worldMarkerEnabled, v -> cfg.worldMarkerEnabled = v,
                "Flag above heads",
                "Shows \"Cheater\" (red) or \"Suspected\" (yellow) over flagged players. It won't show players hidden behind walls. Press J for the full list.");

        // Includes the trailing ROW_GAP of the last row. With these three sections and ten rows,
        // content spans 3×18 + 10×20 = 254 px.
        contentBottomY = nextLogicalY;

        // Done pinned in the reserved bottom band, outside the scrolling region.
        doneButton = class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
                .method_46434(rowX, field_22790 - BTN_H - 6, ROW_W, BTN_H).method_46431();
        // Added directly rather than through addScrollable, so it never moves with scrolling.
        method_37063(doneButton);

        // Clamping is needed because the offset may survive a re-init in which the content or
        // viewport height has changed.
        clampScroll();
        updateWidgetPositions();
    }

    // ---------------------------------------------------------------- scrolling

    private int maxScroll() {
        int viewH = viewportBottom - viewportTop;
        int contentH = contentBottomY - viewportTop;
        // For example, 254 px of content in a 188 px viewport gives a maximum offset of 66.
        // Content that fits gives 0.
        return Math.max(0, contentH - viewH);
    }

    private void clampScroll() {
        int max = maxScroll();
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > max) {
            scrollOffset = max;
        }
    }

    /**
     * Position every scrollable control at its logical y minus the scroll offset, and show/hide it
     * by whether it falls inside the viewport band (controls aren't clipped by a scissor, so they'd
     * otherwise draw over the title / Done button when scrolled).
     */
    private void updateWidgetPositions() {
        for (int i = 0; i < scrollableWidgets.size(); i++) {
            class_339 w = scrollableWidgets.get(i);
            int logicalY = widgetLogicalY.get(i);
            int actualY = logicalY - scrollOffset;
            w.method_46419(actualY);
            // A control must fit entirely inside the band; a partly visible row is hidden. Both
            // flags are cleared so hidden rows neither draw nor take clicks.
            boolean visible = actualY >= viewportTop && actualY + BTN_H <= viewportBottom;
            w.field_22764 = visible;
            w.field_22763 = visible;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (helpTitle != null) {
            return true; // modal open: swallow scrolling so the list doesn't move behind it
        }
        // A positive amount scrolls up. One notch of 1.0 moves 20 px. The int cast truncates, so
        // an amount of 0.04 moves nothing.
        scrollOffset -= (int) (verticalAmount * SCROLL_STEP);
        clampScroll();
        updateWidgetPositions();
        return true;
    }

    // ---------------------------------------------------------------- layout helpers

    private void section(String title) {
        // The header is placed after the gap, and 12 px are then reserved for its text line.
        nextLogicalY += SECTION_GAP;
        headers.add(new Header(title, nextLogicalY));
        nextLogicalY += 12;
    }

    private void addToggle(String name, BooleanSupplier getter, Consumer<Boolean> setter, String helpTitle,
                           String helpBody) {
        int mainW = ROW_W - HELP_W - GAP;
        class_339 main = class_4185.method_46430(toggleText(name, getter.getAsBoolean()), btn -> {
            // The value is re-read from the config at click time instead of captured, so the
            // toggle flips whatever is currently stored.
            boolean nv = !getter.getAsBoolean();
            setter.accept(nv);
            btn.method_25355(toggleText(name, nv));
        }).method_46434(rowX, nextLogicalY, mainW, BTN_H).method_46431();
        addScrollable(main, nextLogicalY);

        addHelpButton(mainW, helpTitle, helpBody);
        nextLogicalY += BTN_H + ROW_GAP;
    }

    private void addModePicker(Supplier<String> label, Runnable onClick, String helpTitle, String helpBody) {
        int mainW = ROW_W - HELP_W - GAP;
        // The label supplier is read again after onClick so the button shows the newly selected
        // mode.
        class_339 main = class_4185.method_46430(class_2561.method_43470(label.get()), btn -> {
            onClick.run();
            btn.method_25355(class_2561.method_43470(label.get()));
        }).method_46434(rowX, nextLogicalY, mainW, BTN_H).method_46431();
        addScrollable(main, nextLogicalY);

        addHelpButton(mainW, helpTitle, helpBody);
        nextLogicalY += BTN_H + ROW_GAP;
    }

    private void addSlider(double min, double max, double current, String label, String unit, boolean integer,
                           DoubleConsumer setter, String helpTitle, String helpBody) {
        int mainW = ROW_W - HELP_W - GAP;
        // The slider starts at the value currently in the config and reports changes only through
        // the setter.
        class_339 main = new ConfigSlider(rowX, nextLogicalY, mainW, BTN_H, min, max, current, label, unit,
                integer, setter);
        addScrollable(main, nextLogicalY);

        addHelpButton(mainW, helpTitle, helpBody);
        nextLogicalY += BTN_H + ROW_GAP;
    }

    private void addHelpButton(int mainW, String title, String body) {
        class_2561 label = class_2561.method_43470("?").method_27695(class_124.field_1054, class_124.field_1067);
        class_339 help = class_4185.method_46430(label, b -> showHelp(title, body))
                .method_46434(rowX + mainW + GAP, nextLogicalY, HELP_W, BTN_H).method_46431();
        // Uses the same logical y as its row, so the pair scrolls and hides together.
        addScrollable(help, nextLogicalY);
    }

    /**
     * The widget is registered with the screen and appended to both parallel lists, so index i in
     * each list refers to the same control.
     */
    private void addScrollable(class_339 w, int logicalY) {
        method_37063(w);
        scrollableWidgets.add(w);
        widgetLogicalY.add(logicalY);
    }

    private void showHelp(String title, String body) {
        helpTitle = title;
        helpBody = body;
        // Hide the scrollable controls and Done so nothing draws/clicks behind the opaque modal.
        for (class_339 w : scrollableWidgets) {
            w.field_22764 = false;
            w.field_22763 = false;
        }
        if (doneButton != null) {
            doneButton.field_22764 = false;
            doneButton.field_22763 = false;
        }
    }

    private void closeHelp() {
        helpTitle = null;
        helpBody = null;
        if (doneButton != null) {
            doneButton.field_22764 = true;
            doneButton.field_22763 = true;
        }
        // Visibility is recomputed from the viewport instead of simply turning every row back on.
        updateWidgetPositions();
    }

    private class_2561 toggleText(String name, boolean on) {
        // Builds "Name: ON" or "Name: OFF", with only the state word coloured.
        return class_2561.method_43470(name + ": ")
                .method_10852(class_2561.method_43470(on ? "ON" : "OFF")
                        .method_27692(on ? class_124.field_1060 : class_124.field_1061));
    }

    private MeldeVikConfig.WarningMode nextMode(MeldeVikConfig.WarningMode m) {
        // Cycles HUD → CHAT → SILENT → HUD; the switch covers every enum value, so no default is
        // needed.
        return switch (m) {
            case HUD -> MeldeVikConfig.WarningMode.CHAT;
            case CHAT -> MeldeVikConfig.WarningMode.SILENT;
            case SILENT -> MeldeVikConfig.WarningMode.HUD;
        };
    }

    // ---------------------------------------------------------------- rendering

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (helpTitle != null) {
            // While the popup is open, dim the screen and draw only the modal.
            ctx.method_25294(0, 0, field_22789, field_22790, 0xCC000000);
            // Returns before the normal render, so neither widgets nor headers draw under the
            // popup.
            renderHelpModal(ctx);
            return;
        }

        super.method_25394(ctx, mouseX, mouseY, delta);
        // Section headers, clipped to the viewport so scrolled-off ones don't overlap the title/Done.
        for (Header h : headers) {
            int actualY = h.logicalY() - scrollOffset;
            // Assumes a 10 px header height; a header that would cross either edge of the band is
            // skipped entirely.
            if (actualY >= viewportTop && actualY + 10 <= viewportBottom) {
                class_2561 text = class_2561.method_43470(h.text())
                        .method_27695(class_124.field_1080, class_124.field_1067);
                ctx.method_27535(field_22793, text, rowX, actualY, 0xAAAAAA);
            }
        }
        // Title centred horizontally at y = 8 inside the 22 px top band.
        ctx.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFF);

        int max = maxScroll();
        if (max > 0) {
            int viewH = viewportBottom - viewportTop;
            int contentH = contentBottomY - viewportTop;
            // Thumb height is proportional to the visible fraction, with a minimum of 20. For
            // example, 188×188/254 gives 139 px.
            int barH = Math.max(20, viewH * viewH / contentH);
            // The thumb travels viewH - barH px. With 188 - 139 = 49 and an offset of 66 out of
            // 66, barY = 22 + 49 = 71.
            int barY = viewportTop + (viewH - barH) * scrollOffset / max;
            int barX = rowX + ROW_W + 6;
            ctx.method_25294(barX, viewportTop, barX + SCROLLBAR_W, viewportBottom, 0x44FFFFFF);
            boolean hot = scrollbarDragging;
            ctx.method_25294(barX, barY, barX + SCROLLBAR_W, barY + barH, hot ? 0xFFFFFFFF : 0xFFAAAAAA);
            // Records the drawn geometry for the click and drag handlers, which only know what the
            // last frame drew.
            scrollbarX = barX;
            scrollbarThumbY = barY;
            scrollbarThumbH = barH;
        } else {
            scrollbarThumbH = 0;
        }
    }

    /** Map a mouse-y along the track to a scroll offset (clamped). */
    private void scrollToMouse(double mouseY) {
        int max = maxScroll();
        if (max <= 0) {
            return;
        }
        int viewH = viewportBottom - viewportTop;
        // Falls back to 20 if no thumb has been recorded yet.
        int barH = scrollbarThumbH > 0 ? scrollbarThumbH : 20;
        int travel = viewH - barH;
        if (travel <= 0) {
            scrollOffset = 0;
        } else {
            // Puts the thumb's centre under the cursor. For example, mouseY 120 with barH 139 and
            // travel 49 gives rel (120 - 22 - 69.5) / 49 ≈ 0.58, which is an offset of 38 out of
            // 66.
            double rel = (mouseY - viewportTop - barH / 2.0) / travel;
            scrollOffset = (int) Math.round(rel * max);
        }
        // The clamp covers presses above or below the travel range, where rel falls below 0 or
        // above 1.
        clampScroll();
        updateWidgetPositions();
    }

    private void renderHelpModal(class_332 ctx) {
        int pad = 10;
        // The popup is at most 320 px wide and keeps a 20 px margin on each side of a narrow
        // screen.
        int maxW = Math.min(320, field_22789 - 40);
        // Word-wrap the explanation to the modal's text width. Cached so we don't re-wrap every frame.
        if (cachedModalLines == null || !helpBody.equals(cachedModalBody)) {
            cachedModalBody = helpBody;
            cachedModalLines = new ArrayList<>();
            for (String para : helpBody.split("\n")) {
                if (para.isEmpty()) {
                    // An empty piece, such as one from "\n\n", becomes a blank line so paragraph
                    // breaks survive the split.
                    cachedModalLines.add(class_2561.method_43473().method_30937());
                } else {
                    // Wraps to the text width inside the side padding, which is maxW - 20.
                    cachedModalLines.addAll(field_22793.method_1728(class_2561.method_43470(para), maxW - pad * 2));
                }
            }
        }
        List<class_5481> lines = cachedModalLines;

        int lineH = field_22793.field_2000 + 2;
        // Stacks the top pad, title line, a 6 px gap, the body lines, the OK button and the bottom
        // pad. With a line height of 11 and 5 body lines, that is 20 + 11 + 6 + 55 + 18 + 10 =
        // 120.
        int boxH = pad * 2 + lineH + 6 + lines.size() * lineH + BTN_H + pad;
        int boxW = maxW;
        int boxX = (field_22789 - boxW) / 2;
        int boxY = (field_22790 - boxH) / 2;

        ctx.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF111111);
        ctx.method_49601(boxX, boxY, boxW, boxH, 0xFFAAAAAA);

        class_2561 title = class_2561.method_43470(helpTitle).method_27695(class_124.field_1054, class_124.field_1067);
        ctx.method_27535(field_22793, title, boxX + pad, boxY + pad, 0xFFFF55);

        int ty = boxY + pad + lineH + 6;
        for (class_5481 l : lines) {
            ctx.method_35720(field_22793, l, boxX + pad, ty, 0xFFFFFF);
            ty += lineH;
        }

        // OK button
        int okW = 80;
        // The OK button is centred horizontally and sits one pad above the bottom edge.
        int okX = boxX + (boxW - okW) / 2;
        int okY = boxY + boxH - pad - BTN_H;
        ctx.method_25294(okX, okY, okX + okW, okY + BTN_H, 0xFF444444);
        ctx.method_49601(okX, okY, okW, BTN_H, 0xFFAAAAAA);
        class_2561 ok = class_2561.method_43470("Got it").method_27692(class_124.field_1068);
        int textW = field_22793.method_27525(ok);
        // The label is centred in the button, with a 1 px downward nudge.
        ctx.method_27535(field_22793, ok, okX + (okW - textW) / 2, okY + (BTN_H - field_22793.field_2000) / 2 + 1, 0xFFFFFF);

        // Stored during drawing, so the click test matches the most recently drawn popup.
        okBoxX = okX;
        okBoxY = okY;
        okBoxW = okW;
        okBoxH = BTN_H;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (helpTitle != null) {
            // Inclusive bounds on all four edges of the OK rectangle.
            if (mouseX >= okBoxX && mouseX <= okBoxX + okBoxW && mouseY >= okBoxY && mouseY <= okBoxY + okBoxH) {
                closeHelp();
            }
            // Clicks elsewhere are ignored, so the popup closes only through OK, Esc or Enter.
            return true; // swallow all clicks while modal is open
        }
        // Grab the scrollbar.
        if (button == 0 && maxScroll() > 0 && mouseX >= scrollbarX - 3 && mouseX <= scrollbarX + SCROLLBAR_W + 3
                && mouseY >= viewportTop && mouseY <= viewportBottom) {
            scrollbarDragging = true;
            // A press on the thumb itself starts the drag without jumping; a press on the track
            // jumps first.
            boolean onThumb = mouseY >= scrollbarThumbY && mouseY <= scrollbarThumbY + scrollbarThumbH;
            if (!onThumb) {
                scrollToMouse(mouseY); // click the track to jump there
            }
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        // Only a left-button drag that started on the scrollbar moves the list; other drags go to
        // the widgets.
        if (scrollbarDragging && button == 0) {
            scrollToMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (scrollbarDragging && button == 0) {
            scrollbarDragging = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (helpTitle != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) { // Esc / Enter close the popup
                closeHelp();
            }
            return true;
        }
        // Right Shift saves and closes the whole screen, but only when no popup is open.
        if (keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT) { // right shift closes the menu
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Saving happens here, so every close path (Done, Right Shift and any other call to this
        // method) persists the edits.
        cfg.save();
        // Falls back to the global client instance when the screen's own reference is null.
        class_310 client = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (client != null) {
            // Shows the parent screen that was passed to the constructor.
            client.method_1507(parent);
        }
    }

    /** A bounded slider for a config value. Snaps to 0.1 (float) or whole numbers (integer). */
    private static class ConfigSlider extends class_357 {
        private final double min, max;
        private final String label;
        private final String unit;
        private final boolean integer;
        private final DoubleConsumer setter;

        ConfigSlider(int x, int y, int w, int h, double min, double max, double current, String label, String unit,
                     boolean integer, DoubleConsumer setter) {
            // The initial fraction is (current - min) / (max - min), so max must exceed min. For
            // example, 3.2 in the range 3..6 gives about 0.067.
            super(x, y, w, h, class_2561.method_43473(), (current - min) / (max - min));
            this.min = min;
            this.max = max;
            this.label = label;
            this.unit = unit;
            this.integer = integer;
            this.setter = setter;
            // Sets the label right away, because the superclass was given empty text.
            this.method_25346();
        }

        private double currentValue() {
            // Maps the 0..1 position to the range and snaps it. For example, 0.07 in 3..6 gives
            // 3.21, which rounds to 3.2.
            double v = min + (max - min) * this.field_22753;
            return integer ? Math.round(v) : Math.round(v * 10.0) / 10.0;
        }

        @Override
        protected void method_25346() {
            double v = currentValue();
            // Whole-number sliders show no decimals; others show exactly one decimal place.
            String shown = integer ? String.valueOf((int) v) : String.format("%.1f", v);
            String suffix = unit.isEmpty() ? "" : " " + unit;
            this.method_25355(class_2561.method_43470(label + ": " + shown + suffix));
        }

        @Override
        protected void method_25344() {
            // Writes the snapped value, so the config receives 3.2 rather than 3.21.
            setter.accept(currentValue());
        }
    }
}
