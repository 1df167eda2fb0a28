// Stand-in for Minecraft's ListTag: each element is written with its own type id.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() {
        return 9;
    }

    public void write(DataOutput output) throws IOException {
        // Writes a type id before each element and so allows mixed types; the game writes one
        // shared type id before the count.
        output.writeInt(size());
        for (Tag tag : this) {
            output.writeByte(tag.getId());
            tag.write(output);
        }
    }

    static ListTag load(DataInput input) throws IOException {
        ListTag list = new ListTag();
        for (int i = input.readInt(); i > 0; i--) {
            list.add(Tag.read(input.readByte(), input));
        }
        return list;
    }
}
