/*
 * Draws a coloured "Cheater" or "Suspected" tag above other players that MeldeVikTracker flags,
 * when the world-marker option in MeldeVikConfig is on. The world event copies the view and
 * projection matrices and camPos into shared static fields each frame. The HUD callback then
 * projects each flagged player's label point through them into screen pixels. Before a tag is
 * drawn, distance, a block raycast and the projected position each have to pass.
 */
package com.meldevik;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Renders overlay markers above flagged players in the world.
 * Works by capturing the position/projection matrices from WorldRenderContext
 * and using them to project 3D player positions onto the 2D HUD screen.
 */
public class MeldeVikWorldRenderer {
    private static final double MAX_RENDER_DISTANCE = 96.0;
    private static final float LABEL_HEIGHT_OFFSET = 0.6f;

    // Matrices captured from the world render, used for projection
    private static final Matrix4f viewMatrix = new Matrix4f();
    private static final Matrix4f projMatrix = new Matrix4f();
    private static class_243 camPos = class_243.field_1353;
    /**
     * Stays false until the first world event that has all three values, so the HUD draws nothing
     * before any matrices exist.
     */
    private static boolean haveMatrices = false;

    public static void register() {
        // Capture view & projection matrices from the world render pass
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            // A frame that lacks any of the three keeps the previous matrices and does not clear
            // them.
            if (ctx.positionMatrix() == null || ctx.projectionMatrix() == null || ctx.camera() == null) return;
            viewMatrix.set(ctx.positionMatrix());
            projMatrix.set(ctx.projectionMatrix());
            camPos = ctx.camera().method_19326();
            haveMatrices = true;
        });

        // Draw markers during HUD rendering
        HudRenderCallback.EVENT.register(MeldeVikWorldRenderer::renderHud);
    }

    private static void renderHud(class_332 context, class_9779 tickCounter) {
        MeldeVikConfig cfg = MeldeVikConfig.get();
        if (!cfg.worldMarkerEnabled) return;
        if (!haveMatrices) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.field_1772 == null) return;
        if (client.field_1690.field_1842) return;

        class_4184 camera = client.field_1773.method_19418();
        if (camera == null) return;

        float tickDelta = tickCounter.method_60637(true);
        int sw = context.method_51421();
        int sh = context.method_51443();

        for (class_1657 p : client.field_1687.method_18456()) {
            if (p == client.field_1724) continue;
            if (!MeldeVikTracker.shouldShowMarker(p.method_5667())) continue;

            class_243 pos = p.method_30950(tickDelta).method_1031(0, p.method_17682() + LABEL_HEIGHT_OFFSET, 0);
            // Distance is measured with method_1022 from camPos to the label point, which sits at
            // method_17682() plus 0.6 above the interpolated position.
            if (camPos.method_1022(pos) > MAX_RENDER_DISTANCE) continue;
            if (!hasLineOfSight(client, camera, p)) continue;

            MeldeVikTracker.Entry entry = MeldeVikTracker.get(p.method_5667());
            if (entry == null) continue;

            // Project world position to clip space
            Vector4f clip = new Vector4f(
                    (float) (pos.field_1352 - camPos.field_1352),
                    (float) (pos.field_1351 - camPos.field_1351),
                    (float) (pos.field_1350 - camPos.field_1350),
                    1.0f
            );
            // The point is made relative to camPos, then the view matrix is applied and the
            // projection matrix after it.
            viewMatrix.transform(clip);
            projMatrix.transform(clip);

            // A w at or below 0.05 means the point is behind the camera or almost at it, where
            // dividing by w would flip the coordinates or blow them up.
            if (clip.w <= 0.05f) continue;

            // NDC coords
            float ndcX = clip.x / clip.w;
            float ndcY = clip.y / clip.w;

            // Off-screen check (small margin)
            if (ndcX < -1.2f || ndcX > 1.2f || ndcY < -1.2f || ndcY > 1.2f) continue;

            // Convert to screen pixels
            int sx = (int) ((ndcX * 0.5f + 0.5f) * sw);
            // Screen y runs downward, so NDC y is flipped. With sw 800, ndcX 0 gives sx 400. With
            // ndcY 1, sy is 0, the top edge.
            int sy = (int) ((1f - (ndcY * 0.5f + 0.5f)) * sh);

            boolean cheater = entry.verdict == MeldeVikTracker.Verdict.CHEATER;
            int color = cheater ? 0xFFFF3030 : 0xFFFFCC22;
            String label = cheater ? "Cheater" : "Suspected";
            class_2561 text = class_2561.method_43470(label).method_27692(class_124.field_1067);

            // Undo the GUI scale so the label keeps a fixed pixel size
            double guiScale = client.method_22683().method_4495();
            // With guiScale 3, inv is about 0.333, which cancels the GUI's threefold enlargement.
            float inv = (float) (1.0 / guiScale);

            int w = client.field_1772.method_27525(text);
            int fh = client.field_1772.field_2000;

            // This is paired with method_22909 after drawing, so each player's translate and scale
            // stay local to its own label.
            context.method_51448().method_22903();
            context.method_51448().method_46416(sx, sy, 0.0f);
            context.method_51448().method_22905(inv, inv, 1.0f);

            // Draw background
            int tx = -w / 2;
            // With w 40 and fh 9, tx is -20 and ty is -11. The box then spans (-22,-12) to
            // (22,-1), centring the text with its bottom 2 units above the anchor.
            int ty = -fh - 2;
            context.method_25294(tx - 2, ty - 1, tx + w + 2, ty + fh + 1, 0x66000000);

            // Draw label with shadow
            context.method_27535(client.field_1772, text, tx, ty, color);

            context.method_51448().method_22909();
        }
    }

    private static boolean hasLineOfSight(class_310 client, class_4184 camera, class_1657 target) {
        class_243 from = camera.method_19326();
        class_243 to = target.method_33571();

        class_3965 hit = client.field_1687.method_17742(new class_3959(
                from,
                to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        ));

        // The marker is shown only when the ray from the camera to the target's method_33571 point
        // gives class_240.field_1333; any other result hides it.
        return hit.method_17783() == class_239.class_240.field_1333;
    }
}
