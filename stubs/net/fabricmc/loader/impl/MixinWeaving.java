// Stand-in for the loader's mixin weaving. A stand-in target method calls inject() after its own
// work: every mixin class that a mod's mixin config lists under "client" and whose @Mixin names
// the target's class has its @Inject handlers for that method called with the arguments and ci.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinWeaving {
    private MixinWeaving() {
    }

    public static void inject(Object target, String method, CallbackInfo ci, Object... args) {
        Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
        handlerArgs[args.length] = ci;
        ClassLoader loader = MixinWeaving.class.getClassLoader();
        for (JsonObject mod : FabricLoader.getInstance().modMetadata()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement configName : mod.getAsJsonArray("mixins")) {
                JsonObject config = readJson(loader, configName.getAsString());
                // Only the client list is read, whereas Mixin also applies the classes a config
                // lists under mixins.
                if (!config.has("client")) continue;
                for (JsonElement mixin : config.getAsJsonArray("client")) {
                    String className = config.get("package").getAsString() + "." + mixin.getAsString();
                    if (targets(loader, className, target.getClass())) {
                        callHandlers(loader, className, method, handlerArgs);
                    }
                }
            }
        }
    }

    private static JsonObject readJson(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("mixin config not found: " + resource);
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @Mixin is kept only in the class file, so it is read there, as the real weaving does. */
    private static boolean targets(ClassLoader loader, String className, Class<?> targetClass) {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new IllegalStateException("mixin class not found: " + className);
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (node.invisibleAnnotations == null) return false;
        for (AnnotationNode a : node.invisibleAnnotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                if ("value".equals(a.values.get(i))
                        && ((List<?>) a.values.get(i + 1)).contains(Type.getType(targetClass))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void callHandlers(ClassLoader loader, String className, String method, Object[] args) {
        try {
            Class<?> mixinClass = Class.forName(className, true, loader);
            Object instance = null;
            for (Method handler : mixinClass.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only method names are matched and @At is never read, so every handler runs where
                // inject() is called, whatever point Mixin would inject at.
                if (inject == null || !Arrays.asList(inject.method()).contains(method)) continue;
                if (instance == null) {
                    var constructor = mixinClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    // Handlers run on a separate mixin object made here, whereas Mixin merges
                    // handler code into the target class, so there this is the target itself.
                    instance = constructor.newInstance();
                }
                handler.setAccessible(true);
                handler.invoke(instance, args);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("mixin handler failed in " + className, e);
        }
    }
}
