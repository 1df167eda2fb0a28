// Stand-in for Minecraft's NBT Tag: a typed value, written and read back as bytes.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    void write(DataOutput output) throws IOException;

    /** Reads the payload of a tag of the given type id. */
    static Tag read(byte id, DataInput input) throws IOException {
        return switch (id) {
            case 1 -> ByteTag.valueOf(input.readByte() != 0);
            case 3 -> IntTag.valueOf(input.readInt());
            case 6 -> DoubleTag.valueOf(input.readDouble());
            case 8 -> StringTag.valueOf(input.readUTF());
            case 9 -> ListTag.load(input);
            case 10 -> CompoundTag.load(input);
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}
