/*
 * Immutable outcome of one profile evaluation: whether it is suspicious, a reason, a score, a flag
 * count and the flag events behind it.
 */
package com.meldevik;

import java.util.List;

public record MeldeVikResult(boolean suspicious, String reason, int score, int flagCount,
							  List<FlagEvent> events) {
}
