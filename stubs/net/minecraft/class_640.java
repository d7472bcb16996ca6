// Stand-in for Minecraft's PlayerListEntry (class_640): a tab-list entry.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    public int latency;

    /**
     * Takes the latency, unlike Minecraft, whose constructor takes a secure-chat flag.
     */
    public class_640(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public GameProfile method_2966() {
        return profile;
    }

    public int method_2959() {
        return latency;
    }
}
