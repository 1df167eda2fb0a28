/*
 * Reads JSON files from the loot_table_injections data folder and adds pools built from them to
 * loot tables as those tables load. During a reload, prepare parses the files into a map keyed by
 * target table id and marks it as prepared. apply then makes that map active and clears the mark.
 * getInjections reads the prepared map while the mark is set and the active map otherwise, so
 * tables loading between the two phases already see the new data. injectInto turns each injection
 * into a named pool with a nested table entry and/or inline item entries, an optional count,
 * custom data, a name and a random-chance condition.
 */
package com.briletra.neopoteffectset.data;

import com.briletra.neopoteffectset.NeoPotEffectSet;
import com.briletra.neopoteffectset.util.JsonTagUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.minecraft.world.level.storage.loot.functions.SetCustomDataFunction;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.functions.SetNameFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

@ParametersAreNonnullByDefault
public class LootInjectionDataManager extends SimpleJsonResourceReloadListener {

    /**
     * Passed only to the superclass constructor.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static final String INJECT_KEY = "inject";
    /**
     * Holds whichever instance was constructed last.
     */
    private static LootInjectionDataManager INSTANCE;

    /**
     * Both maps are replaced whole rather than changed in place, and volatile makes each swap
     * visible to any thread that reads them.
     */
    private volatile Map<ResourceLocation, List<LootInjection>> activeInjectionsByTarget = Collections.emptyMap();
    private volatile Map<ResourceLocation, List<LootInjection>> preparedInjectionsByTarget = Collections.emptyMap();
    /**
     * True only from the end of prepare until apply runs.
     */
    private volatile boolean preparedDataAvailable;

    public static LootInjectionDataManager getInstance() {
        return INSTANCE;
    }

    public LootInjectionDataManager() {
        super(GSON, "loot_table_injections");
        INSTANCE = this;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager resourceManager, ProfilerFiller profilerFiller) {
        // The superclass collects every JSON file in the folder into this map, keyed by file id.
        Map<ResourceLocation, JsonElement> objects = super.prepare(resourceManager, profilerFiller);
        preparedInjectionsByTarget = parseInjections(objects);
        preparedDataAvailable = true;
        return objects;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profilerFiller) {
        // Reuses the map built in prepare rather than parsing twice. It parses here only when
        // prepare did not set the flag.
        activeInjectionsByTarget = preparedDataAvailable ? preparedInjectionsByTarget : parseInjections(objects);
        preparedDataAvailable = false;
    }

    public List<LootInjection> getInjections(ResourceLocation targetLootTable) {
        // Between prepare and apply, the freshly parsed injections take precedence over the active ones
        Map<ResourceLocation, List<LootInjection>> source = preparedDataAvailable ? preparedInjectionsByTarget : activeInjectionsByTarget;
        return source.getOrDefault(targetLootTable, Collections.emptyList());
    }

    public void injectInto(ResourceLocation targetId, LootTable lootTable) {
        // The shared empty table is left unchanged.
        if (lootTable == LootTable.EMPTY) {
            return;
        }

        List<LootInjection> injections = getInjections(targetId);
        // i is the injection's position in this target's list, so unnamed injections with the same
        // seed still get distinct pool names.
        for (int i = 0; i < injections.size(); i++) {
            LootInjection injection = injections.get(i);
            String poolName = injection.poolName();
            if (poolName == null || poolName.isBlank()) {
                // Example: target minecraft:chests/simple_dungeon with loot_table mymod:extra/loot
                // at index 0 gives the pool name
                // neopoteffectset_minecraft_chests_simple_dungeon_mymod_extra_loot_0.
                poolName = buildPoolName(targetId, injection.nameSeed(), i);
            }

            // A table that already has a pool with this name is skipped. Running the method twice
            // on the same table therefore adds nothing new, and of two injections sharing an
            // explicit pool_name only the first is added.
            if (lootTable.getPool(poolName) != null) {
                continue;
            }

            // rolls has a floor of 1 from parsing, and bonusRolls is used as given.
            LootPool.Builder poolBuilder = LootPool.lootPool()
                    .name(poolName)
                    .setRolls(ConstantValue.exactly(injection.rolls()))
                    .setBonusRolls(ConstantValue.exactly(injection.bonusRolls()));

            if (injection.lootTable() != null) {
                // The nested entry refers to the other loot table by key, so that table's contents
                // are looked up when loot is rolled, not copied now.
                poolBuilder.add(NestedLootTable.lootTableReference(ResourceKey.create(Registries.LOOT_TABLE, injection.lootTable())));
            }

            for (InlineLootEntry inlineItem : injection.items()) {
                LootPoolSingletonContainer.Builder<?> itemBuilder = LootItem.lootTableItem(inlineItem.item())
                        .setWeight(inlineItem.weight())
                        .setQuality(inlineItem.quality());

                // Count was clamped to at least 1, so the default of 1 adds no count function.
                if (inlineItem.count() != 1) {
                    itemBuilder.apply(SetItemCountFunction.setCount(ConstantValue.exactly(inlineItem.count())));
                }
                if (inlineItem.nbt() != null) {
                    itemBuilder.apply(SetCustomDataFunction.setCustomData(inlineItem.nbt()));
                }
                if (inlineItem.name() != null && !inlineItem.name().isBlank()) {
                    itemBuilder.apply(SetNameFunction.setName(Component.literal(inlineItem.name()), SetNameFunction.Target.CUSTOM_NAME));
                }

                poolBuilder.add(itemBuilder);
            }

            // chance has already been clamped to 0..1. At 1 no condition is added. At 0 the
            // condition never passes, so the pool never yields anything.
            if (injection.chance() < 1.0F) {
                poolBuilder.when(LootItemRandomChanceCondition.randomChance(injection.chance()));
            }

            lootTable.addPool(poolBuilder.build());
        }
    }

    /**
     * Broken data is never fatal. A root element that is not an object, or a missing inject array,
     * drops the whole file. A bad entry drops only that entry, and every drop is logged.
     */
    private Map<ResourceLocation, List<LootInjection>> parseInjections(Map<ResourceLocation, JsonElement> objects) {
        Map<ResourceLocation, List<LootInjection>> injectionsByTarget = new HashMap<>();

        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            JsonElement rootElement = entry.getValue();
            if (!rootElement.isJsonObject()) {
                NeoPotEffectSet.LOGGER.warn("Ignoring loot table injection file {} because the root element is not an object", entry.getKey());
                continue;
            }

            JsonObject root = rootElement.getAsJsonObject();
            if (!root.has(INJECT_KEY) || !root.get(INJECT_KEY).isJsonArray()) {
                NeoPotEffectSet.LOGGER.warn("Ignoring loot table injection file {} because it is missing an 'inject' array", entry.getKey());
                continue;
            }

            JsonArray injections = root.getAsJsonArray(INJECT_KEY);
            for (int i = 0; i < injections.size(); i++) {
                JsonElement injectionElement = injections.get(i);
                if (!injectionElement.isJsonObject()) {
                    NeoPotEffectSet.LOGGER.warn("Ignoring injection {} in {} because it is not an object", i, entry.getKey());
                    continue;
                }

                LootInjection injection;
                try {
                    injection = parseInjection(injectionElement.getAsJsonObject(), entry.getKey(), i);
                } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                    // Gson's getAs* methods throw these for a value of the wrong type.
                    NeoPotEffectSet.LOGGER.warn("Ignoring loot injection {} in {} because a value has the wrong type: {}", i, entry.getKey(), e.toString());
                    continue;
                }
                if (injection == null) {
                    continue;
                }

                for (ResourceLocation target : injection.targets()) {
                    // One injection with several targets is stored under each of them. If the same
                    // target appears twice (for example in both target and targets), the injection
                    // goes into that list twice.
                    injectionsByTarget.computeIfAbsent(target, ignored -> new ArrayList<>()).add(injection);
                }
            }
        }

        // The freshly built map is copied into immutable form before it is published to the
        // volatile fields.
        return freezeMap(injectionsByTarget);
    }

    @Nullable
    private LootInjection parseInjection(JsonObject object, ResourceLocation sourceId, int index) {
        List<ResourceLocation> targets = new ArrayList<>();
        if (object.has("target")) {
            // target and targets may both be present, and their ids are combined.
            ResourceLocation target = parseIdentifier(object.get("target"), sourceId, index, "target");
            if (target != null) {
                targets.add(target);
            }
        }

        if (object.has("targets")) {
            JsonElement targetsElement = object.get("targets");
            if (!targetsElement.isJsonArray()) {
                NeoPotEffectSet.LOGGER.warn("Ignoring targets in injection {} from {} because it is not an array", index, sourceId);
                return null;
            }
            for (JsonElement targetElement : targetsElement.getAsJsonArray()) {
                // An unparseable string is skipped with a warning. A non-string element such as an
                // object throws and drops the whole injection.
                ResourceLocation target = parseIdentifier(targetElement, sourceId, index, "targets");
                if (target != null) {
                    targets.add(target);
                }
            }
        }

        if (targets.isEmpty()) {
            NeoPotEffectSet.LOGGER.warn("Ignoring loot injection {} in {} because it has no valid targets", index, sourceId);
            return null;
        }

        ResourceLocation lootTable = null;
        if (object.has("loot_table")) {
            // An invalid loot_table id becomes null. The injection then survives only if it has
            // inline items.
            lootTable = parseIdentifier(object.get("loot_table"), sourceId, index, "loot_table");
        }

        List<InlineLootEntry> items = new ArrayList<>();
        if (object.has("items")) {
            JsonElement itemsElement = object.get("items");
            if (!itemsElement.isJsonArray()) {
                NeoPotEffectSet.LOGGER.warn("Ignoring items in injection {} from {} because it is not an array", index, sourceId);
                // A non-array items field rejects the injection, but individual bad elements
                // inside the array are only skipped.
                return null;
            }

            JsonArray itemsArray = itemsElement.getAsJsonArray();
            for (int itemIndex = 0; itemIndex < itemsArray.size(); itemIndex++) {
                JsonElement itemElement = itemsArray.get(itemIndex);
                if (!itemElement.isJsonObject()) {
                    NeoPotEffectSet.LOGGER.warn("Ignoring inline loot item {} in injection {} from {} because it is not an object", itemIndex, index, sourceId);
                    continue;
                }
                InlineLootEntry inlineLootEntry;
                try {
                    inlineLootEntry = parseInlineLootEntry(itemElement.getAsJsonObject(), sourceId, index, itemIndex);
                } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                    NeoPotEffectSet.LOGGER.warn("Ignoring inline loot item {} in injection {} from {} because a value has the wrong type: {}", itemIndex, index, sourceId, e.toString());
                    continue;
                }
                if (inlineLootEntry != null) {
                    items.add(inlineLootEntry);
                }
            }
        }

        // Even when items was present, every entry in it may have been rejected, which also lands
        // here.
        if (lootTable == null && items.isEmpty()) {
            NeoPotEffectSet.LOGGER.warn("Ignoring loot injection {} in {} because it defines neither loot_table nor items", index, sourceId);
            return null;
        }

        String poolName = getOptionalString(object, "pool_name");
        // rolls of 0 or -3 both become 1. Bonus rolls have no bound.
        int rolls = object.has("rolls") ? Math.max(1, object.get("rolls").getAsInt()) : 1;
        float bonusRolls = object.has("bonus_rolls") ? object.get("bonus_rolls").getAsFloat() : 0.0F;
        float rawChance = object.has("chance") ? object.get("chance").getAsFloat() : 1.0F;
        // Example: a chance of 1.5 is clamped to 1.0 and -0.2 to 0.0, and both clamps log a
        // warning.
        float chance = Math.max(0.0F, Math.min(1.0F, rawChance));
        if (chance != rawChance) {
            NeoPotEffectSet.LOGGER.warn("Clamped loot injection chance {} to {} in {} (injection {})", rawChance, chance, sourceId, index);
        }

        // Copying makes the record's lists immutable.
        return new LootInjection(List.copyOf(targets), lootTable, List.copyOf(items), poolName, rolls, bonusRolls, chance);
    }

    @Nullable
    private ResourceLocation parseIdentifier(JsonElement element, ResourceLocation sourceId, int index, String field) {
        // JSON null, or a missing value passed as null, yields null without a warning.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // tryParse returns null rather than throwing for a malformed id. getAsString still throws
        // for a non-string element.
        ResourceLocation location = ResourceLocation.tryParse(element.getAsString());
        if (location == null) {
            NeoPotEffectSet.LOGGER.warn("Invalid resource location '{}' for {} in {} (injection {})", element.getAsString(), field, sourceId, index);
        }
        return location;
    }

    @Nullable
    static String getOptionalString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        return object.get(key).getAsString();
    }

    @Nullable
    private InlineLootEntry parseInlineLootEntry(JsonObject object, ResourceLocation sourceId, int injectionIndex, int itemIndex) {
        String itemId = getOptionalString(object, "item");
        if (itemId == null || itemId.isBlank()) {
            NeoPotEffectSet.LOGGER.warn("Ignoring inline loot item {} in injection {} from {} because it is missing an item id", itemIndex, injectionIndex, sourceId);
            return null;
        }

        ResourceLocation itemLocation = ResourceLocation.tryParse(itemId);
        if (itemLocation == null) {
            NeoPotEffectSet.LOGGER.warn("Ignoring inline loot item {} in injection {} from {} because the item id is invalid: {}", itemIndex, injectionIndex, sourceId, itemId);
            return null;
        }

        // Ids must name an item already present in the built-in item registry, or the entry is
        // dropped.
        Item item = BuiltInRegistries.ITEM.getOptional(itemLocation).orElse(null);
        if (item == null) {
            NeoPotEffectSet.LOGGER.warn("Ignoring inline loot item {} in injection {} from {} because the item does not exist: {}", itemIndex, injectionIndex, sourceId, itemId);
            return null;
        }

        // weight and count are floored at 1. quality is unbounded and may be negative.
        int weight = object.has("weight") ? Math.max(1, object.get("weight").getAsInt()) : 1;
        int quality = object.has("quality") ? object.get("quality").getAsInt() : 0;
        int count = object.has("count") ? Math.max(1, object.get("count").getAsInt()) : 1;
        String name = getOptionalString(object, "name");

        CompoundTag nbt = null;
        if (object.has("nbt")) {
            // A present nbt that does not convert to a compound rejects the entry instead of
            // dropping only the data.
            nbt = JsonTagUtils.jsonToCompound(object.get("nbt"));
            if (nbt == null) {
                NeoPotEffectSet.LOGGER.warn("Ignoring inline loot item {} in injection {} from {} because nbt is not a compound", itemIndex, injectionIndex, sourceId);
                return null;
            }
        }

        return new InlineLootEntry(item, weight, quality, count, nbt, name);
    }

    private static Map<ResourceLocation, List<LootInjection>> freezeMap(Map<ResourceLocation, List<LootInjection>> injectionsByTarget) {
        // The shared empty map keeps an empty reload from allocating.
        if (injectionsByTarget.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<ResourceLocation, List<LootInjection>> frozen = new HashMap<>();
        for (Map.Entry<ResourceLocation, List<LootInjection>> entry : injectionsByTarget.entrySet()) {
            frozen.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return Collections.unmodifiableMap(frozen);
    }

    private static String buildPoolName(ResourceLocation target, String sourceSeed, int index) {
        // Colons, slashes and dots in both parts become underscores, giving a name made only of
        // the parts joined by underscores and ending in the index.
        return NeoPotEffectSet.MODID + "_" + sanitize(target) + "_" + sourceSeed.replace(':', '_').replace('/', '_').replace('.', '_') + "_" + index;
    }

    private static String sanitize(ResourceLocation location) {
        return (location.getNamespace() + "_" + location.getPath()).replace(':', '_').replace('/', '_').replace('.', '_');
    }

    /**
     * Built only by parseInjection. There, targets is non-empty, at least one of lootTable and
     * items is present, rolls is at least 1 and chance is within 0..1.
     */
    public record LootInjection(
            List<ResourceLocation> targets,
            @Nullable ResourceLocation lootTable,
            List<InlineLootEntry> items,
            @Nullable String poolName,
            int rolls,
            float bonusRolls,
            float chance
    ) {
        /**
         * Used for generated pool names. The path's slashes are left in place here and replaced
         * later by buildPoolName.
         */
        public String nameSeed() {
            if (lootTable != null) {
                return lootTable.getNamespace() + "_" + lootTable.getPath();
            }
            if (!items.isEmpty()) {
                return "inline_items";
            }
            // Reached only by a record built outside parseInjection, since parsing rejects
            // injections with neither a loot table nor items.
            return "empty";
        }
    }

    /**
     * Parsing always supplies a registered item, with weight and count of at least 1.
     */
    public record InlineLootEntry(
            Item item,
            int weight,
            int quality,
            int count,
            @Nullable CompoundTag nbt,
            @Nullable String name
    ) {}
}
