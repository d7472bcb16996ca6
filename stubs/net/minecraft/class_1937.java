// Stand-in for Minecraft's World (class_1937): a clock, entities by id and solid unit blocks for
// collision and raycasts.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_1937 {
    public long time;
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final Set<List<Integer>> solidBlocks = new HashSet<>();

    public void addEntity(class_1297 entity) {
        entity.world = this;
        entities.put(entity.id, entity);
    }

    public void setSolidBlock(int x, int y, int z) {
        solidBlocks.add(List.of(x, y, z));
    }

    public long method_8510() {
        return time;
    }

    public class_1297 method_8469(int id) {
        return entities.get(id);
    }

    public List<class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e instanceof class_1657 p) players.add(p);
        return players;
    }

    public boolean method_8587(class_1297 entity, class_238 box) {
        for (List<Integer> b : solidBlocks) {
            if (box.intersects(new class_238(b.get(0), b.get(1), b.get(2), b.get(0) + 1, b.get(1) + 1, b.get(2) + 1))) {
                return false;
            }
        }
        return true;
    }

    /** Walks the segment in 0.05-block steps and stops in the first solid block. */
    public class_3965 method_17742(class_3959 context) {
        class_243 from = context.start, to = context.end;
        // Points sampled every 0.05 blocks can pass over a block the segment only clips at a
        // corner, whereas Minecraft's raycast checks every block the segment crosses.
        int steps = (int) Math.ceil(from.method_1022(to) / 0.05);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            class_243 p = new class_243(from.field_1352 + (to.field_1352 - from.field_1352) * t,
                    from.field_1351 + (to.field_1351 - from.field_1351) * t,
                    from.field_1350 + (to.field_1350 - from.field_1350) * t);
            if (solidBlocks.contains(List.of((int) Math.floor(p.field_1352), (int) Math.floor(p.field_1351),
                    (int) Math.floor(p.field_1350)))) {
                return new class_3965(class_239.class_240.BLOCK);
            }
        }
        return new class_3965(class_239.class_240.field_1333);
    }
}
