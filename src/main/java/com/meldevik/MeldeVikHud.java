/*
 * Keeps a short queue of alert lines and draws them centred on each HUD frame. push stamps each
 * entry to expire 4000 ms later, and add trims the queue to the six newest. render drops expired
 * entries and stacks the rest from a quarter of screen height, 12 pixels apart.
 */
package com.meldevik;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public class MeldeVikHud {
	private record Entry(String playerName, String verdictWord, String reason,
						 boolean cheater, long expireAtMillis) {}

	/**
	 * Oldest entry first. Shared static state written by push and read by render.
	 */
	private static final Deque<Entry> entries = new ArrayDeque<>();
	private static final long ALERT_DURATION_MS = 4000L;
	private static final int MAX_VISIBLE = 6;
	private static final int LINE_HEIGHT = 12;

	public static void register() {
		HudRenderCallback.EVENT.register(MeldeVikHud::render);
	}

	public static void push(String playerName, String verdictWord, String reason, boolean cheater) {
		add(new Entry(playerName, verdictWord, reason, cheater,
				System.currentTimeMillis() + ALERT_DURATION_MS));
	}

	/**
	 * When a seventh entry arrives, the oldest one is removed, even if it has not expired.
	 */
	private static void add(Entry e) {
		entries.addLast(e);

		while (entries.size() > MAX_VISIBLE) entries.removeFirst();
	}

	private static void render(class_332 context, class_9779 tickCounter) {
		class_310 client = class_310.method_1551();

		// When this leaves early, expired entries are not removed until a frame passes this check.
		if (client.field_1724 == null || client.field_1772 == null) return;

		long now = System.currentTimeMillis();
		entries.removeIf(e -> e.expireAtMillis() <= now);
		if (entries.isEmpty()) return;

		int screenWidth = context.method_51421();
		int screenHeight = context.method_51443();

		// For a screen height of 240, lines start at y 60, and six lines end at 120.
		int y = screenHeight / 4;

		for (Entry e : entries) {
			class_124 color = e.cheater() ? class_124.field_1061 : class_124.field_1054;

			class_2561 line = class_2561.method_43470(e.playerName() + " ")
					.method_27695(class_124.field_1068, class_124.field_1067)
					.method_10852(class_2561.method_43470(e.verdictWord() + " ").method_27695(color, class_124.field_1067))
					.method_10852(class_2561.method_43470(e.reason()).method_27692(color));

			int textWidth = client.field_1772.method_27525(line);
			// Centres each line. A width of 320 with text 100 wide gives x = 110.
			int x = (screenWidth - textWidth) / 2;

			context.method_27535(client.field_1772, line, x, y, 0xFFFFFF);

			y += LINE_HEIGHT;
		}
	}
}
