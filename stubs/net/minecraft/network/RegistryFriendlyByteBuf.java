// Stand-in for Minecraft's RegistryFriendlyByteBuf: the typed writes and reads the mod uses, over a Netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public void writeInt(int value) {
        source.writeInt(value);
    }

    public int readInt() {
        return source.readInt();
    }

    public void writeDouble(double value) {
        source.writeDouble(value);
    }

    public double readDouble() {
        return source.readDouble();
    }

    public void writeBoolean(boolean value) {
        source.writeBoolean(value);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    /**
     * Uses a 4-byte length and no cap, while the game writes a VarInt length and limits strings to
     * 32767 characters.
     */
    public void writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        source.writeInt(bytes.length);
        source.writeBytes(bytes);
    }

    public String readUtf() {
        return source.readCharSequence(source.readInt(), StandardCharsets.UTF_8).toString();
    }

    public void writeResourceLocation(ResourceLocation id) {
        writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public void writeNbt(Tag tag) {
        try {
            ByteBufOutputStream output = new ByteBufOutputStream(source);
            output.writeByte(tag.getId());
            tag.write(output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CompoundTag readNbt() {
        try {
            ByteBufInputStream input = new ByteBufInputStream(source);
            // A root end tag (id 0) throws here, where the game reads it as null.
            return (CompoundTag) Tag.read(input.readByte(), input);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
