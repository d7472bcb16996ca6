// Stand-in for Fabric API's WorldRenderContext: the members the mod reads.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;

import org.joml.Matrix4f;

public interface WorldRenderContext {
    Matrix4f positionMatrix();

    Matrix4f projectionMatrix();

    class_4184 camera();
}
