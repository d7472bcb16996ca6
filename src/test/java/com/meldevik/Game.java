package com.meldevik;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2616;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_355;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_8143;

/** Starts the mod in the stand-in host as the loader does, then drives it only as the game would. */
final class Game {
    final class_310 client = new class_310();
    final class_638 world = new class_638();
    final class_746 me = new class_746(UUID.randomUUID(), "Me");
    final class_634 network = new class_634();
    final Path configDir;

    /** A fresh game with configJson, if not null, as meldevik.json in configDir. */
    Game(Path configDir, String configJson) throws Exception {
        this.configDir = configDir;
        System.setProperty("fabric.configDir", configDir.toString());
        if (configJson != null) Files.writeString(configDir.resolve("meldevik.json"), configJson);
        // One JVM runs every test, so the state a real game start would not have is dropped.
        Event.clearAll();
        MeldeVikTracker.clear();
        Field config = MeldeVikConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        Field hud = MeldeVikHud.class.getDeclaredField("entries");
        hud.setAccessible(true);
        ((ArrayDeque<?>) hud.get(null)).clear();

        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        world.time = 1000;
        network.addPlayerListEntry(new class_640(new GameProfile(me.method_5667(), "Me"), 0));
        client.joinWorld(world, me, network);
    }

    Game(Path configDir) throws Exception {
        this(configDir, null);
    }

    /** A listed remote player standing at (x, 0, z), looking at the local player. */
    class_1657 player(String name, double x, double z) {
        class_1657 p = new class_1657(UUID.randomUUID(), name);
        p.setPos(x, 0, z);
        p.look((float) Math.toDegrees(Math.atan2(x - me.x, me.z - z)), 0);
        world.addEntity(p);
        network.addPlayerListEntry(new class_640(new GameProfile(p.method_5667(), name), 0));
        return p;
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) client.tick();
    }

    /** A melee hit arrives as a damage packet and is handled on the next tick. */
    void hit(class_1297 victim, class_1297 attacker) {
        network.method_49034(new class_8143(victim.id, attacker.id, attacker.id));
        tick(1);
    }

    /** Ticks until the world clock reads time; the last tick's handlers see that time. */
    void tickTo(long time) {
        tick((int) (time - world.time));
    }

    /** Melee hits handled at the given ticks after now. */
    void hitsAt(class_1297 victim, class_1297 attacker, int... ticks) {
        long start = world.time;
        for (int t : ticks) {
            tickTo(start + t);
            hit(victim, attacker);
        }
    }

    void animation(class_1297 entity, int id) {
        network.method_11160(new class_2616(entity, id));
    }

    /** A melee hit on the local player followed by a crit animation on it, handled a tick later. */
    void critHit(class_1657 attacker) {
        hit(me, attacker);
        animation(me, 4);
        tick(1);
    }

    /** A totem pop on p; its offhand reads empty (if emptied) and holds a totem again reequip ticks later. */
    void totemPop(class_1657 p, boolean emptied, int reequip) {
        network.method_11148(new class_2663(p, (byte) 35));
        if (emptied) p.offHand = class_1799.EMPTY;
        tick(reequip - 1);
        p.offHand = new class_1799(class_1802.field_8288);
        tick(1);
    }

    /** A listed player at (x, 0, 5) whose three hits on the local player flag Reach. */
    class_1657 flagReach(String name, double x) {
        class_1657 p = player(name, x, 5);
        tick(1);
        hitsAt(me, p, 0, 1, 2);
        return p;
    }

    MeldeVikTracker.Verdict verdict(class_1297 p) {
        MeldeVikTracker.Entry e = MeldeVikTracker.get(p.method_5667());
        return e == null ? MeldeVikTracker.Verdict.CLEAR : e.verdict;
    }

    String tabName(class_1297 p) {
        return new class_355().method_1918(network.method_2871(p.method_5667())).toString();
    }

    /** The texts one frame draws. */
    List<String> frame() {
        return client.render().drawn.stream().map(d -> d.text()).filter(Objects::nonNull).toList();
    }

    List<String> chat() {
        return client.field_1705.method_1743().messages.stream().map(Object::toString).toList();
    }

    void key(int key) {
        client.field_1774.onKey(key);
        tick(1);
    }

    /** The open screen's widget whose message starts with prefix. */
    class_339 widget(String prefix) {
        return client.field_1755.children().stream().map(c -> (class_339) c)
                .filter(w -> w.getMessage().getString().startsWith(prefix)).findFirst().orElseThrow();
    }

    void click(class_339 w) {
        double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
        client.field_1755.method_25402(x, y, 0);
        if (client.field_1755 != null) client.field_1755.method_25406(x, y, 0);
    }

    void click(String prefix) {
        click(widget(prefix));
    }

    String configFile() throws IOException {
        return Files.readString(configDir.resolve("meldevik.json"));
    }
}
