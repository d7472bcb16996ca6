import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_1657;
import net.minecraft.class_8143;

/**
 * The start: does the host's part in the stand-in host. It loads the mod through the "client"
 * entrypoints, lets a listed remote player hit the local player from 5 blocks away three times,
 * and prints what the HUD drew and the remote player's tab-list name.
 */
public class Start {
    public static void main(String[] args) {
        class_310 client = new class_310();
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }

        class_638 world = new class_638();
        world.time = 1000;
        class_746 me = new class_746(UUID.randomUUID(), "You");
        class_1657 remote = new class_1657(UUID.randomUUID(), "Remote");
        remote.setPos(0, 0, 5);
        remote.look(180, 0);
        world.addEntity(remote);
        class_634 network = new class_634();
        network.addPlayerListEntry(new class_640(new GameProfile(me.method_5667(), "You"), 30));
        network.addPlayerListEntry(new class_640(new GameProfile(remote.method_5667(), "Remote"), 30));
        client.joinWorld(world, me, network);

        client.tick();
        for (int hit = 0; hit < 3; hit++) {
            network.method_49034(new class_8143(me.id, remote.id, remote.id));
            client.tick();
        }

        class_332 frame = client.render();
        frame.drawn.forEach(d -> System.out.println("HUD: " + d));
        System.out.println("Tab list: " + new class_355().method_1918(network.method_2871(remote.method_5667())));
    }
}
