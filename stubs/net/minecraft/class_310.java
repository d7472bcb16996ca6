// Stand-in for Minecraft's MinecraftClient (class_310): the client state the mod reads, a tick
// that runs queued tasks, advances the world clock and fires END_CLIENT_TICK, a frame that fires
// AFTER_ENTITIES, the HUD callback and the open screen, an attack that fires AttackEntityCallback,
// and a disconnect that fires DISCONNECT.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724; // player
    public class_638 field_1687; // world
    public class_437 field_1755; // currentScreen
    public final class_329 field_1705 = new class_329();
    public final class_309 field_1774 = new class_309(this);
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    private final class_1041 window = new class_1041();
    private class_634 networkHandler;
    private List<Runnable> tasks = new ArrayList<>();

    private record Frame(Matrix4f positionMatrix, Matrix4f projectionMatrix, class_4184 camera)
            implements WorldRenderContext {}

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void joinWorld(class_638 world, class_746 player, class_634 networkHandler) {
        world.addEntity(player);
        this.field_1687 = world;
        this.field_1724 = player;
        this.networkHandler = networkHandler;
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        field_1687 = null;
        field_1724 = null;
        networkHandler = null;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1041 method_22683() {
        return window;
    }

    /**
     * Unlike Minecraft, the previous screen gets no removed call, and null with no world stays
     * null instead of opening the title screen.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, window.scaledWidth(), window.scaledHeight());
    }

    /** Queues the task for the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        List<Runnable> queued = tasks;
        tasks = new ArrayList<>();
        queued.forEach(Runnable::run);
        if (field_1687 != null) field_1687.time++;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void attack(class_1297 target) {
        AttackEntityCallback.EVENT.invoker().interact(field_1724, field_1687, class_1268.MAIN_HAND, target,
                new class_3966(target));
    }

    /** One frame: the world pass, the HUD and the open screen, drawn into the returned context. */
    public class_332 render() {
        class_332 context = new class_332(window.scaledWidth(), window.scaledHeight());
        if (field_1687 != null && field_1724 != null) {
            class_4184 camera = field_1773.method_19418();
            camera.update(field_1724);
            Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(camera.pitch))
                    .rotateY((float) Math.toRadians(camera.yaw + 180.0f));
            // A fixed 70-degree view and 512 far plane stand where Minecraft reads the
            // field-of-view option and the view distance.
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
                    (float) window.framebufferWidth / window.framebufferHeight, 0.05f, 512.0f);
            WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new Frame(view, projection, camera));
            // The tick counter always gives 1.0, unlike Minecraft's partial tick, which varies by
            // frame.
            HudRenderCallback.EVENT.invoker().onHudRender(context, ignoreFreeze -> 1.0f);
        }
        if (field_1755 != null) field_1755.method_25394(context, 0, 0, 1.0f);
        return context;
    }
}
