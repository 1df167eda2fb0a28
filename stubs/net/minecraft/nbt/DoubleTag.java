// Stand-in for Minecraft's DoubleTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    public byte getId() {
        return 6;
    }

    public void write(DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
