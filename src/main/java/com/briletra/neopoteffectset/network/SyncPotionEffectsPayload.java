/*
 * Carries the effect rules and set bonuses from server to client in one packet and installs them
 * into the client's PotionEffectDataManager. encode writes a rule count with each rule's match and
 * effects, then a set count with each set's id, optional display name, piece match and tiers.
 * decode reads that same sequence back through readRules and readSets, so any change to the field
 * order on one side must be mirrored on the other. Registry entries travel as resource-location
 * ids and are looked up again on arrival.
 */
package com.briletra.neopoteffectset.network;

import com.briletra.neopoteffectset.NeoPotEffectSet;
import com.briletra.neopoteffectset.data.PotionEffectDataManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SyncPotionEffectsPayload implements CustomPacketPayload {

    /**
     * Payload id namespaced by the mod id; NetworkHandler registers it together with STREAM_CODEC
     * and handle.
     */
    public static final Type<SyncPotionEffectsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(NeoPotEffectSet.MODID, "sync_potion_effects")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPotionEffectsPayload> STREAM_CODEC =
            StreamCodec.of(SyncPotionEffectsPayload::encode, SyncPotionEffectsPayload::decode);

    private final List<PotionEffectDataManager.EffectRule> rules;
    private final List<PotionEffectDataManager.SetBonus> setBonuses;

    public SyncPotionEffectsPayload(List<PotionEffectDataManager.EffectRule> rules,
                                    List<PotionEffectDataManager.SetBonus> setBonuses) {
        // Copies into new lists so later changes to the caller's lists do not alter the packet;
        // the rule and bonus objects themselves are shared.
        this.rules = new ArrayList<>(rules);
        this.setBonuses = new ArrayList<>(setBonuses);
    }

    /**
     * Returns the internal list itself, as does getSetBonuses.
     */
    public List<PotionEffectDataManager.EffectRule> getRules() {
        return rules;
    }

    public List<PotionEffectDataManager.SetBonus> getSetBonuses() {
        return setBonuses;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SyncPotionEffectsPayload packet) {
        // Each list is prefixed with its size as an int, which readRules and readSets use to know
        // how many entries follow.
        buf.writeInt(packet.rules.size());
        for (PotionEffectDataManager.EffectRule rule : packet.rules) {
            writeMatch(buf, rule.match);
            writeItemEffects(buf, rule.effects);
        }

        buf.writeInt(packet.setBonuses.size());
        for (PotionEffectDataManager.SetBonus setBonus : packet.setBonuses) {
            buf.writeUtf(setBonus.id);
            // Optional values are written as a boolean presence flag, followed by the value only
            // when present; a null display name costs just the one flag byte.
            buf.writeBoolean(setBonus.displayName != null);
            if (setBonus.displayName != null) {
                buf.writeUtf(setBonus.displayName);
            }
            writeMatch(buf, setBonus.pieceMatch);
            buf.writeInt(setBonus.tiers.size());
            for (PotionEffectDataManager.SetTier tier : setBonus.tiers) {
                buf.writeInt(tier.requiredPieces);
                writeItemEffects(buf, tier.effects);
            }
        }
    }

    private static SyncPotionEffectsPayload decode(RegistryFriendlyByteBuf buf) {
        List<PotionEffectDataManager.EffectRule> rules = readRules(buf);
        // Rules are read before sets, matching the order encode wrote them.
        List<PotionEffectDataManager.SetBonus> setBonuses = readSets(buf);
        return new SyncPotionEffectsPayload(rules, setBonuses);
    }

    public static void handle(SyncPotionEffectsPayload packet, IPayloadContext context) {
        // Work is queued onto the main thread rather than run on the network thread. If no manager
        // instance exists, the decoded data is dropped.
        context.enqueueWork(() -> {
            PotionEffectDataManager manager = PotionEffectDataManager.getInstance();
            if (manager != null) {
                manager.setData(packet.getRules(), packet.getSetBonuses());
            }
        });
    }

    private static List<PotionEffectDataManager.EffectRule> readRules(RegistryFriendlyByteBuf buf) {
        int ruleCount = buf.readInt();
        // Capacity comes straight from the count written by encode.
        List<PotionEffectDataManager.EffectRule> decodedRules = new ArrayList<>(ruleCount);
        for (int i = 0; i < ruleCount; i++) {
            PotionEffectDataManager.MatchCriteria match = readMatch(buf);
            PotionEffectDataManager.ItemEffects effects = readItemEffects(buf);
            decodedRules.add(new PotionEffectDataManager.EffectRule(match, effects));
        }
        return decodedRules;
    }

    private static List<PotionEffectDataManager.SetBonus> readSets(RegistryFriendlyByteBuf buf) {
        int setCount = buf.readInt();
        List<PotionEffectDataManager.SetBonus> decodedSets = new ArrayList<>(setCount);
        for (int i = 0; i < setCount; i++) {
            String id = buf.readUtf();
            // Reads the display name only when the presence flag written in encode is true.
            String displayName = buf.readBoolean() ? buf.readUtf() : null;
            PotionEffectDataManager.MatchCriteria pieceMatch = readMatch(buf);
            // The set starts with no tiers, which are then added in the order they were written.
            PotionEffectDataManager.SetBonus setBonus = new PotionEffectDataManager.SetBonus(id, displayName, pieceMatch);
            int tierCount = buf.readInt();
            for (int tierIndex = 0; tierIndex < tierCount; tierIndex++) {
                int requiredPieces = buf.readInt();
                PotionEffectDataManager.ItemEffects effects = readItemEffects(buf);
                setBonus.tiers.add(new PotionEffectDataManager.SetTier(requiredPieces, effects));
            }
            decodedSets.add(setBonus);
        }
        return decodedSets;
    }

    private static void writeMatch(RegistryFriendlyByteBuf buf, PotionEffectDataManager.MatchCriteria match) {
        Item indexedItem = match.getIndexedItem();
        buf.writeBoolean(indexedItem != null);
        if (indexedItem != null) {
            // An item without a registry key is sent as minecraft:air rather than omitted, so the
            // presence flag is always followed by an id.
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(indexedItem);
            buf.writeResourceLocation(itemId == null ? ResourceLocation.withDefaultNamespace("air") : itemId);
        }

        ResourceLocation tagId = match.getTagId();
        buf.writeBoolean(tagId != null);
        if (tagId != null) {
            buf.writeResourceLocation(tagId);
        }

        CompoundTag nbt = match.getNbt();
        buf.writeBoolean(nbt != null);
        if (nbt != null) {
            buf.writeNbt(nbt);
        }
    }

    /**
     * Reads the item, tag and NBT flags in the same order writeMatch wrote them.
     */
    private static PotionEffectDataManager.MatchCriteria readMatch(RegistryFriendlyByteBuf buf) {
        Item item = null;
        if (buf.readBoolean()) {
            // An id missing from the client's item registry decodes to a null item instead of
            // failing the packet.
            item = BuiltInRegistries.ITEM.getOptional(buf.readResourceLocation()).orElse(null);
        }

        ResourceLocation tagId = buf.readBoolean() ? buf.readResourceLocation() : null;
        CompoundTag nbt = buf.readBoolean() ? buf.readNbt() : null;
        return new PotionEffectDataManager.MatchCriteria(item, tagId, nbt);
    }

    /**
     * Writes three blocks in fixed order: passive, on-hit, on-hurt. On-hit and on-hurt entries
     * share one layout (effect id, amplifier, duration, chance, slot, target name); passive
     * entries carry a permanent flag in place of chance and target.
     */
    private static void writeItemEffects(RegistryFriendlyByteBuf buf, PotionEffectDataManager.ItemEffects effects) {
        buf.writeInt(effects.passiveEffects.size());
        for (PotionEffectDataManager.PassiveEffect effect : effects.passiveEffects) {
            writeMobEffectId(buf, effect.effect);
            buf.writeInt(effect.amplifier);
            buf.writeInt(effect.duration);
            buf.writeBoolean(effect.permanent);
            buf.writeUtf(effect.slot);
        }

        buf.writeInt(effects.onHitEffects.size());
        for (PotionEffectDataManager.OnHitEffect effect : effects.onHitEffects) {
            writeMobEffectId(buf, effect.effect);
            buf.writeInt(effect.amplifier);
            buf.writeInt(effect.duration);
            buf.writeDouble(effect.chance);
            buf.writeUtf(effect.slot);
            // The target is sent as its JSON name and parsed back with EffectTarget.fromJson.
            buf.writeUtf(effect.target.jsonName());
        }

        buf.writeInt(effects.onHurtEffects.size());
        for (PotionEffectDataManager.OnHitEffect effect : effects.onHurtEffects) {
            writeMobEffectId(buf, effect.effect);
            buf.writeInt(effect.amplifier);
            buf.writeInt(effect.duration);
            buf.writeDouble(effect.chance);
            buf.writeUtf(effect.slot);
            buf.writeUtf(effect.target.jsonName());
        }
    }

    private static PotionEffectDataManager.ItemEffects readItemEffects(RegistryFriendlyByteBuf buf) {
        PotionEffectDataManager.ItemEffects effects = new PotionEffectDataManager.ItemEffects();
        int passiveCount = buf.readInt();
        for (int i = 0; i < passiveCount; i++) {
            var effect = readMobEffect(buf);
            int amplifier = buf.readInt();
            int duration = buf.readInt();
            boolean permanent = buf.readBoolean();
            String slot = buf.readUtf();
            // Every field is read before the effect is checked, so an unknown effect id drops only
            // this entry and the buffer stays aligned for the next one.
            if (effect != null) {
                effects.passiveEffects.add(new PotionEffectDataManager.PassiveEffect(effect, amplifier, duration, permanent, slot));
            }
        }

        int onHitCount = buf.readInt();
        for (int i = 0; i < onHitCount; i++) {
            var effect = readMobEffect(buf);
            int amplifier = buf.readInt();
            int duration = buf.readInt();
            double chance = buf.readDouble();
            String slot = buf.readUtf();
            PotionEffectDataManager.EffectTarget target = PotionEffectDataManager.EffectTarget.fromJson(buf.readUtf());
            if (effect != null) {
                // An unrecognised target name falls back to VICTIM for on-hit entries.
                effects.onHitEffects.add(new PotionEffectDataManager.OnHitEffect(effect, amplifier, duration, chance, slot, target == null ? PotionEffectDataManager.EffectTarget.VICTIM : target));
            }
        }

        int onHurtCount = buf.readInt();
        for (int i = 0; i < onHurtCount; i++) {
            var effect = readMobEffect(buf);
            int amplifier = buf.readInt();
            int duration = buf.readInt();
            double chance = buf.readDouble();
            String slot = buf.readUtf();
            PotionEffectDataManager.EffectTarget target = PotionEffectDataManager.EffectTarget.fromJson(buf.readUtf());
            if (effect != null) {
                // On-hurt entries fall back to SELF instead.
                effects.onHurtEffects.add(new PotionEffectDataManager.OnHitEffect(effect, amplifier, duration, chance, slot, target == null ? PotionEffectDataManager.EffectTarget.SELF : target));
            }
        }

        return effects;
    }

    private static void writeMobEffectId(RegistryFriendlyByteBuf buf, MobEffect effect) {
        ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        // An effect with no registry key is sent as minecraft:empty, which readMobEffect looks up
        // like any other id and turns into null unless that id is registered.
        buf.writeResourceLocation(effectId == null ? ResourceLocation.withDefaultNamespace("empty") : effectId);
    }

    @Nullable
    private static MobEffect readMobEffect(RegistryFriendlyByteBuf buf) {
        // Returns null for ids not in the registry; readItemEffects then drops those entries.
        return BuiltInRegistries.MOB_EFFECT.getOptional(buf.readResourceLocation()).orElse(null);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
