/*
 * Loads potion-effect rules and set bonuses from JSON files during a data reload, and answers
 * which effects an item stack gives. apply() parses each file's "rules" and "set_bonuses" arrays
 * through parseMatch and parseItemEffects, catching type errors one entry at a time, then hands
 * both finished lists to setData. setData splits the rules into a map keyed by their exact item
 * plus a list of the rest, then swaps in all four volatile fields, which getEffects and
 * getSetBonusesForStack read without locking. The constructor publishes the newest instance, so
 * getInstance returns null until one has been built.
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
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Reads JSON files from the potion_effects data folder: rules that give matching items potion
 * effects, and set bonuses whose tiers give effects for enough matching pieces. Bad files or
 * entries are logged and skipped rather than stopping the reload.
 */
@ParametersAreNonnullByDefault
public class PotionEffectDataManager extends SimpleJsonResourceReloadListener {

    /**
     * Handed to the superclass, which uses it to read each JSON file; pretty printing and
     * unescaped HTML only affect output that Gson writes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Holds the most recently constructed instance. It stays null until one exists.
     */
    private static PotionEffectDataManager INSTANCE;

    /**
     * Replaced wholesale by setData, never mutated, and volatile so threads reading during a reload
     * see complete lists.
     */
    private volatile List<EffectRule> rules = Collections.emptyList();
    /**
     * Rules whose match names an exact item, keyed by that item, so getEffects only tests the
     * rules for the stack's own item plus the unindexed ones.
     */
    private volatile Map<Item, List<EffectRule>> rulesByItem = Collections.emptyMap();
    /**
     * Rules matching by tag or nbt alone; every non-empty stack is tested against all of them.
     */
    private volatile List<EffectRule> unindexedRules = Collections.emptyList();
    private volatile List<SetBonus> setBonuses = Collections.emptyList();

    public static PotionEffectDataManager getInstance() {
        return INSTANCE;
    }

    public PotionEffectDataManager() {
        // The folder scanned under each namespace's data directory; for example
        // data/test/potion_effects/gear.json arrives with the id test:gear.
        super(GSON, "potion_effects");
        INSTANCE = this;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profilerFiller) {
        // Parsing fills new local lists and publishes them only at the end, so readers keep the
        // previous data until the whole reload has been parsed.
        List<EffectRule> parsedRules = new ArrayList<>();
        List<SetBonus> parsedSetBonuses = new ArrayList<>();

        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            // A file whose root is an array, such as "[ 1 ]", is skipped whole.
            if (!entry.getValue().isJsonObject()) {
                NeoPotEffectSet.LOGGER.warn("Ignoring potion effect file {} because the root element is not an object", entry.getKey());
                continue;
            }

            JsonObject root = entry.getValue().getAsJsonObject();
            // A missing or non-array "rules" gives an empty array, so a file with only set_bonuses
            // still loads.
            JsonArray ruleArray = getArray(root, "rules");
            for (int i = 0; i < ruleArray.size(); i++) {
                EffectRule rule;
                try {
                    rule = parseRule(ruleArray.get(i), entry.getKey(), i);
                } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                    NeoPotEffectSet.LOGGER.warn("Ignoring rule {} in {} because a value has the wrong type: {}", i, entry.getKey(), e.toString());
                    continue;
                }
                // A null result was already logged by parseRule.
                if (rule != null) {
                    parsedRules.add(rule);
                }
            }

            JsonArray setArray = getArray(root, "set_bonuses");
            for (int i = 0; i < setArray.size(); i++) {
                SetBonus setBonus;
                try {
                    setBonus = parseSetBonus(setArray.get(i), entry.getKey(), i);
                } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                    NeoPotEffectSet.LOGGER.warn("Ignoring set bonus {} in {} because a value has the wrong type: {}", i, entry.getKey(), e.toString());
                    continue;
                }
                if (setBonus != null) {
                    parsedSetBonuses.add(setBonus);
                }
            }
        }

        // Runs even when no file loaded, so a reload over an empty folder clears the earlier data.
        setData(parsedRules, parsedSetBonuses);
    }

    /**
     * Replaces all rules and set bonuses. Called after a reload and by the client sync payload.
     */
    public void setData(List<EffectRule> newRules, List<SetBonus> newSetBonuses) {
        // Built as local collections and assigned only once complete.
        Map<Item, List<EffectRule>> byItem = new HashMap<>();
        List<EffectRule> unindexed = new ArrayList<>();
        for (EffectRule rule : newRules) {
            // A rule that gives both an item and a tag goes into its item's list; matches() still
            // checks the tag there.
            Item item = rule.match.getIndexedItem();
            if (item != null) {
                byItem.computeIfAbsent(item, ignored -> new ArrayList<>()).add(rule);
            } else {
                unindexed.add(rule);
            }
        }

        // Each field gets one finished, unmodifiable collection; the four assignments are separate
        // writes, not one atomic step.
        rulesByItem = Collections.unmodifiableMap(byItem);
        unindexedRules = List.copyOf(unindexed);
        // List.copyOf detaches the stored list from the caller's, so later changes to newRules do
        // not reach the manager.
        rules = List.copyOf(newRules);
        setBonuses = List.copyOf(newSetBonuses);
    }

    /**
     * Combines the effects of every rule matching the stack: rules for its item first, then the
     * rules without an item.
     */
    public ItemEffects getEffects(ItemStack stack) {
        // A new result on every call, so callers can change its lists without touching the rules.
        ItemEffects combined = new ItemEffects();
        if (stack.isEmpty()) {
            return combined;
        }

        // Item rules come first and unindexed rules second, each in load order. With the test
        // data, a diamond_helmet gets night_vision then speed from its item rule, while a
        // diamond_sword has no item entry and is matched only by the tag rule.
        addMatchingRules(combined, rulesByItem.getOrDefault(stack.getItem(), Collections.emptyList()), stack);
        addMatchingRules(combined, unindexedRules, stack);
        return combined;
    }

    /**
     * Appends the entries of every matching rule; nothing is merged, so two rules naming the same
     * effect both contribute an entry.
     */
    private static void addMatchingRules(ItemEffects combined, List<EffectRule> candidates, ItemStack stack) {
        for (EffectRule rule : candidates) {
            if (rule.match.matches(stack)) {
                combined.passiveEffects.addAll(rule.effects.passiveEffects);
                combined.onHitEffects.addAll(rule.effects.onHitEffects);
                combined.onHurtEffects.addAll(rule.effects.onHurtEffects);
            }
        }
    }

    /**
     * The unmodifiable list from the latest setData.
     */
    public List<SetBonus> getSetBonuses() {
        return setBonuses;
    }

    /**
     * Scans every set bonus in load order and returns a new list of those whose piece_match
     * accepts the stack; an empty stack gets none, since matches() rejects it.
     */
    public List<SetBonus> getSetBonusesForStack(ItemStack stack) {
        List<SetBonus> matching = new ArrayList<>();
        for (SetBonus setBonus : setBonuses) {
            if (setBonus.pieceMatch.matches(stack)) {
                matching.add(setBonus);
            }
        }
        return matching;
    }

    public List<EffectRule> getRules() {
        return rules;
    }

    @Nullable
    private EffectRule parseRule(JsonElement element, ResourceLocation sourceId, int index) {
        if (!element.isJsonObject()) {
            NeoPotEffectSet.LOGGER.warn("Ignoring rule {} in {} because it is not an object", index, sourceId);
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        // A missing "match" key gives null here, which parseMatch rejects.
        MatchCriteria match = parseMatch(object.get("match"));
        if (match == null) {
            NeoPotEffectSet.LOGGER.warn("Ignoring rule {} in {} because its match is missing or invalid", index, sourceId);
            return null;
        }
        return new EffectRule(match, parseItemEffects(object, sourceId, "rule " + index));
    }

    @Nullable
    private SetBonus parseSetBonus(JsonElement element, ResourceLocation sourceId, int index) {
        if (!element.isJsonObject()) {
            NeoPotEffectSet.LOGGER.warn("Ignoring set bonus {} in {} because it is not an object", index, sourceId);
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        String id = LootInjectionDataManager.getOptionalString(object, "id");
        // Both an id and a "tiers" array are needed; an empty tiers array passes and yields a set
        // bonus with no tiers.
        if (id == null || !object.has("tiers") || !object.get("tiers").isJsonArray()) {
            NeoPotEffectSet.LOGGER.warn("Ignoring set bonus {} in {} because it is missing an id or a 'tiers' array", index, sourceId);
            return null;
        }

        MatchCriteria pieceMatch = parseMatch(object.get("piece_match"));
        if (pieceMatch == null) {
            NeoPotEffectSet.LOGGER.warn("Ignoring set bonus {} in {} because its piece_match is missing or invalid", index, sourceId);
            return null;
        }

        // display_name is optional and stays null when absent.
        SetBonus setBonus = new SetBonus(id, LootInjectionDataManager.getOptionalString(object, "display_name"), pieceMatch);
        JsonArray tiers = object.getAsJsonArray("tiers");
        for (int tierIndex = 0; tierIndex < tiers.size(); tierIndex++) {
            JsonElement tierElement = tiers.get(tierIndex);
            // A tier without required_pieces, such as {}, is dropped alone: tiers [ {}, {
            // "required_pieces": 1 } ] load one tier.
            if (!tierElement.isJsonObject() || !tierElement.getAsJsonObject().has("required_pieces")) {
                NeoPotEffectSet.LOGGER.warn("Ignoring tier {} of set bonus {} in {} because it has no required_pieces", tierIndex, index, sourceId);
                continue;
            }
            JsonObject tier = tierElement.getAsJsonObject();
            ItemEffects effects = parseItemEffects(tier, sourceId, "set bonus " + index + " tier " + tierIndex);
            // Tiers are kept in file order, and required_pieces is not range-checked here; a
            // non-numeric value throws and drops the whole set bonus through apply's catch.
            setBonus.tiers.add(new SetTier(tier.get("required_pieces").getAsInt(), effects));
        }
        return setBonus;
    }

    /**
     * All of item, tag and nbt that are given must be valid, and at least one must be given.
     */
    @Nullable
    private static MatchCriteria parseMatch(@Nullable JsonElement element) {
        // The checks run in the order item, tag, nbt and return null at the first invalid one.
        if (element == null || !element.isJsonObject()) {
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        Item item = null;
        ResourceLocation tagId = null;
        CompoundTag nbt = null;
        if (object.has("item")) {
            // An unknown item id rejects the whole match instead of dropping the item condition; a
            // non-string value such as {} makes getAsString throw, which apply catches.
            item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(object.get("item").getAsString())).orElse(null);
            if (item == null) {
                return null;
            }
        }
        if (object.has("tag")) {
            // Only the id's syntax is checked: "Bad Tag" does not parse and is rejected, while a
            // well-formed id is accepted whether or not the tag has any items.
            tagId = ResourceLocation.tryParse(object.get("tag").getAsString());
            if (tagId == null) {
                return null;
            }
        }
        if (object.has("nbt")) {
            // jsonToCompound returns null for anything that is not an object, such as 5, which
            // rejects the match.
            nbt = JsonTagUtils.jsonToCompound(object.get("nbt"));
            if (nbt == null) {
                return null;
            }
        }
        // An empty "match": {} sets none of the three and is rejected.
        if (item == null && tagId == null && nbt == null) {
            return null;
        }
        return new MatchCriteria(item, tagId, nbt);
    }

    /**
     * Reads passive_effects, on_hit_effects and on_hurt_effects. A bad entry is skipped and the
     * others in the list still load.
     */
    private static ItemEffects parseItemEffects(JsonObject object, ResourceLocation sourceId, String owner) {
        ItemEffects effects = new ItemEffects();

        JsonArray passiveArray = getArray(object, "passive_effects");
        for (int i = 0; i < passiveArray.size(); i++) {
            MobEffect effect = parseEffect(passiveArray.get(i), sourceId, owner, "passive_effects", i);
            if (effect != null) {
                // parseEffect has already rejected non-objects, so this cast succeeds. Example: {
                // "effect": "minecraft:speed" } gives amplifier 0, duration 60, permanent true and
                // slot "any"; adding "duration": 200 makes it not permanent unless "permanent" is
                // given.
                JsonObject entry = passiveArray.get(i).getAsJsonObject();
                // Without a duration the effect is permanent: reapplied every tick while equipped.
                effects.passiveEffects.add(new PassiveEffect(
                        effect,
                        getInt(entry, "amplifier", 0),
                        getInt(entry, "duration", 60),
                        entry.has("permanent") ? entry.get("permanent").getAsBoolean() : !entry.has("duration"),
                        getSlot(entry)));
            }
        }

        // On-hit effects default to the victim and on-hurt effects to the wearer; an entry's
        // "target" overrides either one.
        parseTriggeredEffects(getArray(object, "on_hit_effects"), effects.onHitEffects, EffectTarget.VICTIM, sourceId, owner, "on_hit_effects");
        parseTriggeredEffects(getArray(object, "on_hurt_effects"), effects.onHurtEffects, EffectTarget.SELF, sourceId, owner, "on_hurt_effects");
        return effects;
    }

    private static void parseTriggeredEffects(JsonArray array, List<OnHitEffect> destination, EffectTarget defaultTarget,
                                              ResourceLocation sourceId, String owner, String listName) {
        for (int i = 0; i < array.size(); i++) {
            MobEffect effect = parseEffect(array.get(i), sourceId, owner, listName, i);
            if (effect == null) {
                continue;
            }

            JsonObject entry = array.get(i).getAsJsonObject();
            // "SELF" and "self" both resolve; an unknown name such as "nobody" gives null and the
            // entry is skipped.
            EffectTarget target = entry.has("target") ? EffectTarget.fromJson(entry.get("target").getAsString()) : defaultTarget;
            if (target == null) {
                NeoPotEffectSet.LOGGER.warn("Ignoring {} entry {} of {} in {} because its target is unknown", listName, i, owner, sourceId);
                continue;
            }
            // The defaults are amplifier 0, duration 100, chance 1.0 and slot "any"; chance is not
            // range-checked here.
            destination.add(new OnHitEffect(
                    effect,
                    getInt(entry, "amplifier", 0),
                    getInt(entry, "duration", 100),
                    entry.has("chance") ? entry.get("chance").getAsDouble() : 1.0,
                    getSlot(entry),
                    target));
        }
    }

    /**
     * Returns the registered effect an entry names, or null when the entry is not an object or the
     * effect is unknown.
     */
    @Nullable
    private static MobEffect parseEffect(JsonElement element, ResourceLocation sourceId, String owner, String listName, int index) {
        if (!element.isJsonObject()) {
            NeoPotEffectSet.LOGGER.warn("Ignoring {} entry {} of {} in {} because it is not an object", listName, index, owner, sourceId);
            return null;
        }
        String effectId = LootInjectionDataManager.getOptionalString(element.getAsJsonObject(), "effect");
        // A missing "effect" key gives a null id, so the warning below shows null.
        MobEffect effect = effectId == null ? null : BuiltInRegistries.MOB_EFFECT.getOptional(ResourceLocation.tryParse(effectId)).orElse(null);
        if (effect == null) {
            NeoPotEffectSet.LOGGER.warn("Ignoring {} entry {} of {} in {} because the effect is unknown: {}", listName, index, owner, sourceId, effectId);
        }
        return effect;
    }

    private static int getInt(JsonObject object, String key, int defaultValue) {
        // A present but non-numeric value throws rather than falling back to the default, so apply
        // drops the entry's rule or set bonus.
        return object.has(key) ? object.get(key).getAsInt() : defaultValue;
    }

    private static String getSlot(JsonObject entry) {
        String slot = LootInjectionDataManager.getOptionalString(entry, "slot");
        return slot == null ? "any" : slot;
    }

    private static JsonArray getArray(JsonObject object, String key) {
        // A missing key and a non-array value both give an empty array, so the callers' loops
        // simply do not run.
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * What an item must be to match: each of item, tag and nbt that is set must hold. The nbt is
     * matched partially against the stack's custom data.
     */
    public static class MatchCriteria {
        @Nullable
        private final Item item;
        @Nullable
        private final ResourceLocation tagId;
        @Nullable
        private final TagKey<Item> tag;
        @Nullable
        private final CompoundTag nbt;

        public MatchCriteria(@Nullable Item item, @Nullable ResourceLocation tagId, @Nullable CompoundTag nbt) {
            this.item = item;
            this.tagId = tagId;
            // The TagKey is built once here, so matches() does not create one per stack; tagId is
            // kept only for getTagId.
            this.tag = tagId == null ? null : TagKey.create(Registries.ITEM, tagId);
            this.nbt = nbt;
        }

        public boolean matches(ItemStack stack) {
            // Empty stacks never match, even criteria that give only nbt.
            if (stack.isEmpty()) {
                return false;
            }
            if (item != null && !stack.is(item)) {
                return false;
            }
            if (tag != null && !stack.is(tag)) {
                return false;
            }
            // matchedBy compares partially: every key in nbt must be present and equal in the
            // stack's custom data, and extra keys are allowed. With nbt {blessed:true, level:3},
            // data {blessed:true, level:3, other:2.5} matches and {blessed:false} does not; a
            // stack without custom data is compared against the empty default.
            return nbt == null || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).matchedBy(nbt);
        }

        @Nullable
        public Item getIndexedItem() {
            return item;
        }

        @Nullable
        public ResourceLocation getTagId() {
            return tagId;
        }

        @Nullable
        public CompoundTag getNbt() {
            return nbt;
        }
    }

    /**
     * One parsed rule: a stack that passes match gets a copy of every entry in effects.
     */
    public static class EffectRule {
        public final MatchCriteria match;
        public final ItemEffects effects;

        public EffectRule(MatchCriteria match, ItemEffects effects) {
            this.match = match;
            this.effects = effects;
        }
    }

    /**
     * Filled while parsing; getEffects appends into a new instance on each call.
     */
    public static class ItemEffects {
        public final List<PassiveEffect> passiveEffects = new ArrayList<>();
        public final List<OnHitEffect> onHitEffects = new ArrayList<>();
        public final List<OnHitEffect> onHurtEffects = new ArrayList<>();

        /**
         * True only when all three lists are empty.
         */
        public boolean isEmpty() {
            return passiveEffects.isEmpty() && onHitEffects.isEmpty() && onHurtEffects.isEmpty();
        }
    }

    /**
     * duration is in ticks and slot is the raw JSON string, "any" when absent.
     */
    public static class PassiveEffect {
        public final MobEffect effect;
        public final int amplifier;
        public final int duration;
        public final boolean permanent;
        public final String slot;

        public PassiveEffect(MobEffect effect, int amplifier, int duration, boolean permanent, String slot) {
            this.effect = effect;
            this.amplifier = amplifier;
            this.duration = duration;
            this.permanent = permanent;
            this.slot = slot;
        }
    }

    /**
     * Used for both on-hit and on-hurt effects.
     */
    public static class OnHitEffect {
        public final MobEffect effect;
        public final int amplifier;
        /**
         * In ticks, at 20 per second: the default 100 shows as "5s" in the test tooltips.
         */
        public final int duration;
        /**
         * 1.0 when absent; the tests show a chance of 0 never firing.
         */
        public final double chance;
        public final String slot;
        public final EffectTarget target;

        public OnHitEffect(MobEffect effect, int amplifier, int duration, double chance, String slot, EffectTarget target) {
            this.effect = effect;
            this.amplifier = amplifier;
            this.duration = duration;
            this.chance = chance;
            this.slot = slot;
            this.target = target;
        }
    }

    /**
     * Who a triggered effect lands on; the parser sets VICTIM as the on-hit default and SELF as
     * the on-hurt default.
     */
    public enum EffectTarget {
        SELF, ATTACKER, VICTIM;

        /**
         * The lower-case constant name, e.g. VICTIM becomes "victim", which fromJson accepts back.
         */
        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Any case is accepted. Unknown names give null.
         */
        @Nullable
        public static EffectTarget fromJson(String name) {
            // A linear scan over the three constants.
            for (EffectTarget target : values()) {
                if (target.name().equalsIgnoreCase(name)) {
                    return target;
                }
            }
            return null;
        }
    }

    public static class SetBonus {
        public final String id;
        @Nullable
        public final String displayName;
        public final MatchCriteria pieceMatch;
        /**
         * Starts empty; parseSetBonus appends each valid tier in file order.
         */
        public final List<SetTier> tiers = new ArrayList<>();

        public SetBonus(String id, @Nullable String displayName, MatchCriteria pieceMatch) {
            this.id = id;
            this.displayName = displayName;
            this.pieceMatch = pieceMatch;
        }

        /**
         * The id shows when no display_name is given.
         */
        public String getDisplayName() {
            return displayName != null ? displayName : id;
        }
    }

    /**
     * requiredPieces is how many matching pieces the tier needs; the tooltips show it as, for
     * example, "2p".
     */
    public static class SetTier {
        public final int requiredPieces;
        public final ItemEffects effects;

        public SetTier(int requiredPieces, ItemEffects effects) {
            this.requiredPieces = requiredPieces;
            this.effects = effects;
        }
    }
}
