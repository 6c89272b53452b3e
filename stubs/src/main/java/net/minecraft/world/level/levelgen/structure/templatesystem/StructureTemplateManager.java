// Stand-in for the host's API (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager): loads structure templates by id.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Templates by id, read once from the class path at data/<namespace>/structure/<path>.nbt
 * (gzip NBT). A missing file gives an empty result; a broken one is an error.
 */
public class StructureTemplateManager {
    private final ClassLoader resources;
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public StructureTemplateManager(ClassLoader resources) {
        this.resources = resources;
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::read);
    }

    private Optional<StructureTemplate> read(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = resources.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(StructureTemplate.load(id.toString(), NbtIo.readCompressed(in)));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read structure template " + path, e);
        }
    }
}
