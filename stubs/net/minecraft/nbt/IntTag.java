// Stand-in for Minecraft's IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    /**
     * Always new; Minecraft caches small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public byte getId() {
        return 3;
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
