package com.briletra.neopoteffectset.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Turns the "nbt" objects of data files into NBT tags.
 */
public final class JsonTagUtils {

    private JsonTagUtils() {
        // Utility class - no instantiation
    }

    /**
     * Anything that is not a JSON object gives null.
     */
    @Nullable
    public static CompoundTag jsonToCompound(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }

        CompoundTag compound = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            Tag tag = jsonToTag(entry.getValue());
            if (tag != null) {
                compound.put(entry.getKey(), tag);
            }
        }
        return compound;
    }

    /**
     * Whole numbers become ints and other numbers doubles, booleans become bytes. A JSON null gives
     * null and is left out.
     */
    @Nullable
    private static Tag jsonToTag(JsonElement element) {
        if (element.isJsonObject()) {
            return jsonToCompound(element);
        }
        if (element.isJsonArray()) {
            ListTag list = new ListTag();
            for (JsonElement item : element.getAsJsonArray()) {
                Tag tag = jsonToTag(item);
                if (tag != null) {
                    list.add(tag);
                }
            }
            return list;
        }
        if (!element.isJsonPrimitive()) {
            return null;
        }

        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return ByteTag.valueOf(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            return value == (int) value ? IntTag.valueOf((int) value) : DoubleTag.valueOf(value);
        }
        return StringTag.valueOf(primitive.getAsString());
    }
}
