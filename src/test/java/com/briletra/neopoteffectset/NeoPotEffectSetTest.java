/*
 * JUnit tests that load the mod once through the example host, write a data pack into a temporary
 * folder, and reload it before each test, so every test starts from the same rules, set bonuses
 * and loot injections with a fresh server player. The tests equip items through ExampleHost.equip,
 * post tick, damage, sync and loot events on the game bus, then compare the resulting active
 * effects, tooltip lines or loot pools with expected values. The helpers at the end write pack
 * files under data/test, post a tick, build stacks and NBT compounds, and flatten an entity's
 * effects into a sorted map from path to amplifier. The mod list is reset in each setup because
 * one test removes Curios from it.
 */
package com.briletra.neopoteffectset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.neopoteffectset.data.LootInjectionDataManager;
import com.briletra.neopoteffectset.data.PotionEffectDataManager;
import com.briletra.neopoteffectset.network.SyncPotionEffectsPayload;
import com.briletra.neopoteffectset.util.JsonTagUtils;
import com.google.gson.JsonParser;

import host.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.SetCustomDataFunction;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives each job through the mod as the example host loads it: constructed once, data from a
 * reload over a data-pack folder written here, events posted on the game bus.
 */
class NeoPotEffectSetTest {

    /**
     * Three rules (the helmet by item, the sword through test:blades, and an emerald carrying nbt)
     * and two set bonuses; the tags they name are written into the same pack by loadMod.
     */
    private static final String GEAR = """
            { "rules": [
                { "match": { "item": "minecraft:diamond_helmet" },
                  "passive_effects": [ { "effect": "minecraft:night_vision", "slot": "head" }, { "effect": "minecraft:speed" } ] },
                { "match": { "tag": "test:blades" },
                  "passive_effects": [ { "effect": "minecraft:speed", "amplifier": 1, "duration": 200 } ],
                  "on_hit_effects": [ { "effect": "minecraft:poison", "amplifier": 1 },
                                      { "effect": "minecraft:strength", "target": "SELF" },
                                      { "effect": "minecraft:absorption", "chance": 0 } ],
                  "on_hurt_effects": [ { "effect": "minecraft:regeneration" },
                                       { "effect": "minecraft:slowness", "target": "attacker", "slot": "mainhand" } ] },
                { "match": { "item": "minecraft:emerald", "nbt": { "blessed": true, "level": 3 } },
                  "passive_effects": [ { "effect": "minecraft:absorption", "slot": "curios:ring" } ] } ],
              "set_bonuses": [
                { "id": "test:diamond", "display_name": "Diamond Guard", "piece_match": { "tag": "test:armor" },
                  "tiers": [ { "required_pieces": 2, "passive_effects": [ { "effect": "minecraft:resistance" } ] },
                             { "required_pieces": 4, "passive_effects": [ { "effect": "minecraft:resistance", "amplifier": 1 } ] } ] },
                { "id": "test:gems", "piece_match": { "item": "minecraft:emerald" },
                  "tiers": [ { "required_pieces": 1, "on_hit_effects": [ { "effect": "minecraft:weakness", "target": "attacker" } ] } ] } ] }
            """;

    /**
     * The first entry adds its inline items to chests/a with a 0.25 chance; the second adds the
     * table test:extra as a pool named "extra" to both chests/a and chests/b.
     */
    private static final String LOOT = """
            { "inject": [
                { "target": "minecraft:chests/a", "chance": 0.25,
                  "items": [ { "item": "minecraft:emerald", "count": 3, "nbt": { "blessed": true } } ] },
                { "targets": [ "minecraft:chests/a", "minecraft:chests/b" ], "loot_table": "test:extra", "pool_name": "extra" } ] }
            """;

    @TempDir
    static Path tempDir;
    private static Path gearPack;
    private ServerPlayer player;

    @BeforeAll
    static void loadMod() throws IOException {
        ExampleHost.loadMod();
        // Every file lands under data/test/, so the tags become test:blades and test:armor, as
        // GEAR expects.
        gearPack = writePack(tempDir.resolve("gear"), Map.of(
                "potion_effects/gear.json", GEAR,
                "loot_table_injections/loot.json", LOOT,
                "tags/item/blades.json", "{ \"values\": [ \"minecraft:diamond_sword\" ] }",
                "tags/item/armor.json", "{ \"values\": [ \"minecraft:diamond_helmet\", \"minecraft:diamond_chestplate\","
                        + " \"minecraft:diamond_leggings\", \"minecraft:diamond_boots\" ] }"));
    }

    @BeforeEach
    void reloadGear() {
        // Restored each time because curiosSlotsCountOnlyWhenCuriosIsLoaded takes Curios out of
        // the mod list.
        ModList.set(new ModList(List.of(NeoPotEffectSet.MODID, "curios")));
        // Reloading before each test replaces the bad pack loaded by
        // badEntriesInBothFormatsAreSkippedWhileTheRestLoads and any data a sync has put in.
        ExampleHost.reload(gearPack);
        // A new player per test, so equipment and effects do not carry over.
        player = new ServerPlayer();
    }

    @Test
    void loadingAddsBothReloadListenersAndRegistersTheSyncPayload() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        // Exactly the two managers, potion effects first.
        assertEquals(List.of(PotionEffectDataManager.getInstance(), LootInjectionDataManager.getInstance()), event.getListeners());
        assertNotNull(PayloadRegistrar.registration(SyncPotionEffectsPayload.TYPE));
    }

    @Test
    void rulesLoadWithTheirDefaults() {
        PotionEffectDataManager manager = PotionEffectDataManager.getInstance();
        // GEAR holds three rules and two set bonuses, none of which is rejected.
        assertEquals(3, manager.getRules().size());
        assertEquals(2, manager.getSetBonuses().size());

        PotionEffectDataManager.ItemEffects helmet = manager.getEffects(stack("diamond_helmet"));
        // Index 1 is the helmet's speed entry, which sets no fields, so it shows every default:
        // amplifier 0, duration 60, permanent because no duration is given, slot "any".
        PotionEffectDataManager.PassiveEffect speed = helmet.passiveEffects.get(1);
        assertEquals(List.of(0, 60, true, "any"), List.of(speed.amplifier, speed.duration, speed.permanent, speed.slot));

        PotionEffectDataManager.ItemEffects sword = manager.getEffects(stack("diamond_sword"));
        // A duration of 200 is given and "permanent" is not, so the effect is not permanent.
        assertEquals(200, sword.passiveEffects.get(0).duration);
        assertTrue(!sword.passiveEffects.get(0).permanent);
        PotionEffectDataManager.OnHitEffect poison = sword.onHitEffects.get(0);
        // Poison gives only an amplifier, so duration 100, chance 1.0 and target VICTIM are the
        // on-hit defaults.
        assertEquals(List.of(100, 1.0, PotionEffectDataManager.EffectTarget.VICTIM), List.of(poison.duration, poison.chance, poison.target));
        // The upper-case "SELF" in GEAR is still accepted.
        assertEquals(PotionEffectDataManager.EffectTarget.SELF, sword.onHitEffects.get(1).target);
        // Regeneration names no target, so the on-hurt default SELF applies.
        assertEquals(PotionEffectDataManager.EffectTarget.SELF, sword.onHurtEffects.get(0).target);
    }

    @Test
    void passiveEffectsFollowTheSlotAndKeepTheStrongestOnTheServerOnly() {
        ExampleHost.equip(player, "mainhand", "minecraft:diamond_helmet");
        // A helmet held in the main hand still gives the speed entry, whose slot is "any".
        tick(player);
        // The head-only night vision does not apply from the hand.
        assertEquals(Map.of("speed", 0), effects(player));

        ExampleHost.equip(player, "head", "minecraft:diamond_helmet");
        ExampleHost.equip(player, "mainhand", "minecraft:diamond_sword");
        tick(player);
        // The sword's speed at amplifier 1 and the helmet's at 0 leave a single speed effect at 1.
        assertEquals(Map.of("night_vision", 0, "speed", 1), effects(player));

        // A plain Player in a Level constructed with true; the empty result below shows that the
        // tick gives it nothing.
        Player clientPlayer = new Player(new Level(true));
        ExampleHost.equip(clientPlayer, "head", "minecraft:diamond_helmet");
        tick(clientPlayer);
        assertEquals(Map.of(), effects(clientPlayer));
    }

    @Test
    void onHitEffectsReachVictimSelfAndAttackerAndChanceZeroNeverFires() {
        ExampleHost.equip(player, "mainhand", "minecraft:diamond_sword");
        ExampleHost.equip(player, "offhand", "minecraft:emerald");
        LivingEntity mob = new LivingEntity(player.level());
        // The mob gets poison at amplifier 1, while absorption with a chance of 0 never lands.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(mob, new DamageSource(player)));
        assertEquals(Map.of("poison", 1), effects(mob));
        // Strength targets self and the set's weakness the attacker: both are the hitting player.
        assertEquals(Map.of("strength", 0, "weakness", 0), effects(player));
    }

    @Test
    void onHurtEffectsSkipTheAttackerWithoutALivingSource() {
        ExampleHost.equip(player, "mainhand", "minecraft:diamond_sword");
        // This source has no living attacker, so the slowness entry that targets the attacker has
        // no one to reach and only regeneration, which targets the wearer by default, lands.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(player, new DamageSource(null)));
        assertEquals(Map.of("regeneration", 0), effects(player));

        LivingEntity mob = new LivingEntity(player.level());
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(player, new DamageSource(mob)));
        // Slowness reaches the mob as the attacker; its slot "mainhand" holds the sword that
        // carries the rule.
        assertEquals(Map.of("slowness", 0), effects(mob));
    }

    @Test
    void setTiersActivateByEquippedPiecesAndTheStrongestEffectWins() {
        ExampleHost.equip(player, "chest", "minecraft:diamond_chestplate");
        ExampleHost.equip(player, "legs", "minecraft:diamond_leggings");
        // Two armor pieces meet only the 2-piece tier: resistance at amplifier 0.
        tick(player);
        assertEquals(Map.of("resistance", 0), effects(player));

        ExampleHost.equip(player, "feet", "minecraft:diamond_boots");
        ExampleHost.equip(player, "head", "minecraft:diamond_helmet");
        // Four pieces meet both tiers, and the 4-piece resistance at amplifier 1 wins; the
        // helmet's own rule adds night vision and speed.
        tick(player);
        assertEquals(Map.of("night_vision", 0, "speed", 0, "resistance", 1), effects(player));
    }

    @Test
    void curiosSlotsCountOnlyWhenCuriosIsLoaded() {
        ItemStack ring = ExampleHost.equip(player, "ring", "minecraft:emerald");
        // The ring's data matches the emerald rule's nbt exactly, and the emerald sits in the
        // Curios slot "ring".
        ring.set(DataComponents.CUSTOM_DATA, CustomData.of(compound("{ \"blessed\": true, \"level\": 3 }")));
        // With Curios gone from the mod list, the ring in the Curios slot counts for nothing.
        ModList.set(new ModList(List.of(NeoPotEffectSet.MODID)));
        tick(player);
        assertEquals(Map.of(), effects(player));

        ModList.set(new ModList(List.of(NeoPotEffectSet.MODID, "curios")));
        tick(player);
        assertEquals(Map.of("absorption", 0), effects(player));
    }

    @Test
    void tooltipListsDirectEffectsThenSetsWithEquippedCountAndActiveTiers() {
        ItemStack helmet = ExampleHost.equip(player, "head", "minecraft:diamond_helmet");
        ExampleHost.equip(player, "feet", "minecraft:diamond_boots");
        // A blank line, then the direct effects (with the slot in brackets when it is not "any"),
        // then each set with its equipped count; 2 of the 4 armor pieces are worn, so only the 2p
        // tier is marked ACTIVE.
        assertEquals(List.of(" ", "Potion Effects:", " - Night Vision I (Permanent) [head]", " - Speed I (Permanent)",
                "Set Bonuses:", " - Diamond Guard [2 equipped]", "   2p ACTIVE Passive: Resistance I (Permanent)",
                "   4p Passive: Resistance II (Permanent)"), ExampleHost.tooltip(helmet, player));

        // A bare emerald lacks the rule's nbt and gets no direct effects, but it still matches the
        // test:gems piece_match; nothing is equipped, so the count is 0, and duration 100 shows as
        // "5s".
        assertEquals(List.of(" ", "Set Bonuses:", " - test:gems [0 equipped]", "   1p On Hit: Weakness I (5s) [attacker]"),
                ExampleHost.tooltip(stack("emerald"), player));
    }

    @Test
    void lootInjectionAddsNamedPoolsOnceAndLeavesTheEmptyTableAlone() {
        // loadLootTable has already posted the event once, so posting again for the same table
        // checks that the pools are not added twice.
        LootTable table = ExampleHost.loadLootTable("minecraft:chests/a");
        NeoForge.EVENT_BUS.post(new LootTableLoadEvent(ResourceLocation.parse("minecraft:chests/a"), table));
        // The expected name of the inline pool from the first inject entry on minecraft:chests/a.
        LootPool items = table.getPool("neopoteffectset_minecraft_chests_a_inline_items_0");
        assertNotNull(items);
        // The chance of 0.25 from LOOT becomes a single random-chance condition.
        assertEquals(List.of(new LootItemRandomChanceCondition(0.25F)), items.conditions());
        LootPoolSingletonContainer emerald = items.entries().get(0);
        // count 3 and the item's nbt become two functions, in that order.
        assertEquals(List.of(new SetItemCountFunction(ConstantValue.exactly(3)), new SetCustomDataFunction(compound("{ \"blessed\": true }"))),
                emerald.functions());
        // The "extra" pool holds a reference to the table test:extra.
        assertEquals(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("test:extra")), table.getPool("extra").entries().get(0).contents());
        // Two pools after two posts: the injection was not repeated.
        assertEquals(2, table.toString().lines().count());

        // chests/b gets only the "extra" pool, and with no chance given it has no conditions.
        assertEquals(List.of(), ExampleHost.loadLootTable("minecraft:chests/b").getPool("extra").conditions());
        // Posting the shared LootTable.EMPTY must leave it unchanged, so its text stays empty.
        NeoForge.EVENT_BUS.post(new LootTableLoadEvent(ResourceLocation.parse("minecraft:chests/b"), LootTable.EMPTY));
        assertEquals("", LootTable.EMPTY.toString());
    }

    @Test
    void syncedDataReplacesTheManagersWithTheSameRulesAndSets() {
        ItemStack blessed = stack("emerald");
        // The extra key "other" is allowed, since the nbt match is partial.
        blessed.set(DataComponents.CUSTOM_DATA, CustomData.of(compound("{ \"blessed\": true, \"level\": 3, \"other\": 2.5 }")));
        // Covers an item rule, a tag rule, an nbt rule and a bare emerald that only matches a set
        // bonus.
        List<ItemStack> stacks = List.of(stack("diamond_helmet"), stack("diamond_sword"), blessed, stack("emerald"));
        ExampleHost.equip(player, "head", "minecraft:diamond_helmet");
        List<List<String>> before = stacks.stream().map(stack -> ExampleHost.tooltip(stack, player)).toList();
        PotionEffectDataManager.EffectRule firstRule = PotionEffectDataManager.getInstance().getRules().get(0);

        // The sync is expected to replace the rule objects, as assertNotSame checks, while every
        // tooltip stays the same.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(player));

        assertNotSame(firstRule, PotionEffectDataManager.getInstance().getRules().get(0));
        assertEquals(before, stacks.stream().map(stack -> ExampleHost.tooltip(stack, player)).toList());
    }

    @Test
    void badEntriesInBothFormatsAreSkippedWhileTheRestLoads() throws IOException {
        ExampleHost.reload(writePack(tempDir.resolve("bad"), Map.of(
                "potion_effects/not_object.json", "[ 1 ]",
                "potion_effects/broken.json", "{ \"rules\": [",
                "potion_effects/mixed.json", """
                        { "rules": [ "text", { "match": { "item": "minecraft:unknown" } }, { "match": { "tag": "Bad Tag" } },
                                     { "match": { "nbt": 5 } }, { "match": {} }, { "match": { "item": {} } },
                                     { "match": { "item": "minecraft:bread" }, "passive_effects": [ { "effect": "minecraft:speed", "amplifier": "x" } ] },
                                     { "match": { "item": "minecraft:bread" },
                                       "passive_effects": [ 3, { "effect": "minecraft:unknown" }, { "effect": "minecraft:speed" } ],
                                       "on_hurt_effects": [ { "effect": "minecraft:poison", "target": "nobody" } ] } ],
                          "set_bonuses": [ { "piece_match": { "item": "minecraft:bread" }, "tiers": [] },
                                           { "id": "test:no_tiers", "piece_match": { "item": "minecraft:bread" } },
                                           { "id": "test:set", "piece_match": { "item": "minecraft:bread" },
                                             "tiers": [ {}, { "required_pieces": 1 } ] } ] }
                        """,
                "loot_table_injections/mixed.json", """
                        { "inject": [ 1, { "items": [ { "item": "minecraft:bread" } ] },
                                      { "target": "minecraft:chests/c", "targets": "x", "items": [ { "item": "minecraft:bread" } ] },
                                      { "target": "minecraft:chests/c" }, { "target": {}, "items": [ { "item": "minecraft:bread" } ] },
                                      { "target": "minecraft:chests/c", "rolls": "many", "items": [ { "item": "minecraft:bread" } ] },
                                      { "target": "minecraft:chests/c", "items": [ { "item": "minecraft:unknown" }, { "item": "minecraft:bread", "nbt": 1 } ] },
                                      { "target": "minecraft:chests/c", "pool_name": "kept", "items": [ 2, { "item": "minecraft:bread", "count": "x" }, { "item": "minecraft:bread" } ] } ] }
                        """)));

        PotionEffectDataManager manager = PotionEffectDataManager.getInstance();
        // Only the last bread rule survives: every other rule fails at its match, or throws on
        // "amplifier": "x" and is dropped.
        assertEquals(1, manager.getRules().size());
        PotionEffectDataManager.ItemEffects bread = manager.getEffects(stack("bread"));
        // Of its three passive entries only speed loads, since 3 is not an object and
        // minecraft:unknown is not registered.
        assertEquals(1, bread.passiveEffects.size());
        // The target "nobody" drops the poison entry.
        assertTrue(bread.onHurtEffects.isEmpty());
        // The set without an id and the set without tiers are rejected; test:set keeps only the
        // tier that has required_pieces.
        assertEquals(1, manager.getSetBonuses().size());
        assertEquals(1, manager.getSetBonuses().get(0).tiers.size());

        LootTable table = ExampleHost.loadLootTable("minecraft:chests/c");
        // The "kept" pool holds only the last bread entry; 2 and the entry with count "x" are
        // dropped.
        assertEquals(1, table.getPool("kept").entries().size());
        // Only the "kept" pool reaches chests/c; every other inject entry is rejected.
        assertEquals(1, table.toString().lines().count());
    }

    @Test
    void matchesNeedTheItemTheTagAndEveryGivenNbtKey() {
        PotionEffectDataManager manager = PotionEffectDataManager.getInstance();
        // An iron_sword is neither the helmet, in test:blades, nor an emerald.
        assertTrue(manager.getEffects(stack("iron_sword")).isEmpty());
        assertTrue(!manager.getEffects(stack("diamond_sword")).isEmpty());
        assertTrue(manager.getEffects(ItemStack.EMPTY).isEmpty());

        ItemStack emerald = stack("emerald");
        assertTrue(manager.getEffects(emerald).isEmpty());
        // blessed false fails the match on blessed, and level 3 is missing as well.
        emerald.set(DataComponents.CUSTOM_DATA, CustomData.of(compound("{ \"blessed\": false }")));
        assertTrue(manager.getEffects(emerald).isEmpty());
        // Built by hand as ByteTag true and IntTag 3, the same tags that jsonToCompound makes from
        // true and 3.
        CompoundTag data = new CompoundTag();
        data.put("blessed", ByteTag.valueOf(true));
        data.put("level", IntTag.valueOf(3));
        emerald.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        assertEquals(1, manager.getEffects(emerald).passiveEffects.size());
    }

    private static Path writePack(Path folder, Map<String, String> files) throws IOException {
        for (Map.Entry<String, String> file : files.entrySet()) {
            // The data/test/ prefix puts every file in the "test" namespace.
            Path path = folder.resolve("data/test/" + file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        return folder;
    }

    private static void tick(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    private static ItemStack stack(String path) {
        // The path is taken in the default minecraft namespace, e.g. "emerald" becomes
        // minecraft:emerald.
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.withDefaultNamespace(path)).orElseThrow());
    }

    private static CompoundTag compound(String json) {
        return JsonTagUtils.jsonToCompound(JsonParser.parseString(json));
    }

    /** Effect path to amplifier. */
    private static Map<String, Integer> effects(LivingEntity entity) {
        // A TreeMap keeps the effect paths sorted, and Map equality lets the tests compare it with
        // Map.of.
        Map<String, Integer> effects = new TreeMap<>();
        entity.getActiveEffects().forEach(effect ->
                effects.put(BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).getPath(), effect.getAmplifier()));
        return effects;
    }
}
