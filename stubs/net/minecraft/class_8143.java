// Stand-in for Minecraft's EntityDamageS2CPacket (class_8143): the victim's id and the ids of the
// damage's cause and direct source, resolved in the world.
package net.minecraft;

public record class_8143(int comp_1267, int sourceCauseId, int sourceDirectId) {
    public class_1282 method_49071(class_1937 world) {
        return new class_1282(world.method_8469(sourceCauseId), world.method_8469(sourceDirectId));
    }
}
