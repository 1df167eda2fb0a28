// Stand-in for Minecraft's MutableComponent: styles only colour rendered text, and nothing renders here.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.neoforged.fml.ModList;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translate;

    MutableComponent(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    /**
     * Ignores the formats and returns itself unchanged, whereas the game applies the style.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    @Override
    public String getString() {
        return translate ? translate(text) : text;
    }

    @Override
    public String toString() {
        return getString();
    }

    /**
     * Reads only en_us files, again on every call, and the first mod holding the key wins.
     */
    private static String translate(String key) {
        List<String> modIds = new ArrayList<>(ModList.get().getModIds());
        modIds.add("minecraft");
        for (String modId : modIds) {
            try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (lang.has(key)) {
                        return lang.get(key).getAsString();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return key;
    }
}
