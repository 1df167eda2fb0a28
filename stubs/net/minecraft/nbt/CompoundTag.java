// Stand-in for Minecraft's CompoundTag: named tags, ended by a 0 type id when written.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    /**
     * Insertion order is kept here, so keys are listed and written in put order; the game's
     * CompoundTag uses an unordered HashMap.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    @Nullable
    public Tag get(String key) {
        return tags.get(key);
    }

    @Nullable
    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public byte getId() {
        return 10;
    }

    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    static CompoundTag load(DataInput input) throws IOException {
        CompoundTag compound = new CompoundTag();
        for (byte id = input.readByte(); id != 0; id = input.readByte()) {
            String key = input.readUTF();
            compound.put(key, Tag.read(id, input));
        }
        return compound;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Gives map text such as {a=1}, not the game's SNBT {a:1}.
        return tags.toString();
    }
}
