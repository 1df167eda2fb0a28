// Stand-in for Minecraft's ByteTag: here only booleans.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Always a new tag; Minecraft caches both values.
 */
public record ByteTag(byte value) implements Tag {
    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public byte getId() {
        return 1;
    }

    public void write(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
