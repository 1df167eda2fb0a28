/*
 * Applies potion effects to players based on the gear they wear, using data from
 * PotionEffectDataManager. On every server-side player tick, passive effects are gathered from
 * each equipped stack, kept only when the stack's slot matches, and from every active set-bonus
 * tier. They are reduced to one entry per effect and applied again. On each damage event, the
 * on-hit effects of a player attacker and the on-hurt effects of a player victim are gathered the
 * same way, reduced per target and effect, rolled against their chance and applied. Both paths
 * take a fresh equipment snapshot from EquipmentUtils and share only the random source.
 */
package com.briletra.neopoteffectset.effect;

import com.briletra.neopoteffectset.data.PotionEffectDataManager;
import com.briletra.neopoteffectset.util.EquipmentUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@ParametersAreNonnullByDefault
public class PotionEffectHandler {

    /**
     * Shared by every chance roll in applyTriggeredEffects.
     */
    private final Random random = new Random();

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Client-side ticks return here, so effects are only added on the logical server.
        if (player.level().isClientSide()) {
            return;
        }

        // Without a manager instance there is no effect data to consult, so nothing is applied
        // this tick.
        PotionEffectDataManager manager = PotionEffectDataManager.getInstance();
        if (manager == null) {
            return;
        }

        List<EquipmentUtils.EquippedStack> equippedStacks = EquipmentUtils.getEquippedStacks(player);
        List<PotionEffectDataManager.PassiveEffect> passiveEffects = collectPassiveEffects(equippedStacks, manager);
        // Runs every tick. Permanent passive effects get a 60-tick duration, so adding them again
        // each tick keeps them active while the gear stays equipped, and they run out about 60
        // ticks after it is removed.
        applyPassiveEffects(player, passiveEffects);
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent.Post event) {
        PotionEffectDataManager manager = PotionEffectDataManager.getInstance();
        if (manager == null) {
            return;
        }

        // Player as attacker: on-hit effects run with self and attacker both set to the player and
        // the damaged entity as the victim.
        if (event.getSource().getEntity() instanceof Player player) {
            LivingEntity target = event.getEntity();
            List<EquipmentUtils.EquippedStack> equippedStacks = EquipmentUtils.getEquippedStacks(player);
            List<PotionEffectDataManager.OnHitEffect> effects = collectTriggeredEffects(equippedStacks, manager, true);
            applyTriggeredEffects(player, player, target, effects);
        }

        // Player as victim, independent of the branch above, so a player damaged by their own
        // source runs both branches. The attacker is null when the source has no entity or a
        // non-living one, and applyTriggeredEffects then skips entries that target ATTACKER.
        if (event.getEntity() instanceof Player player) {
            List<EquipmentUtils.EquippedStack> equippedStacks = EquipmentUtils.getEquippedStacks(player);
            LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity living ? living : null;
            List<PotionEffectDataManager.OnHitEffect> effects = collectTriggeredEffects(equippedStacks, manager, false);
            applyTriggeredEffects(player, attacker, player, effects);
        }
    }

    /**
     * Item effects are kept only when their slot matches the slot the stack is worn in, while
     * set-tier effects are added unfiltered. Duplicates of one effect are left for
     * applyPassiveEffects to collapse.
     */
    private List<PotionEffectDataManager.PassiveEffect> collectPassiveEffects(List<EquipmentUtils.EquippedStack> equippedStacks,
                                                                               PotionEffectDataManager manager) {
        List<PotionEffectDataManager.PassiveEffect> passiveEffects = new ArrayList<>();

        for (EquipmentUtils.EquippedStack equippedStack : equippedStacks) {
            PotionEffectDataManager.ItemEffects effects = manager.getEffects(equippedStack.stack());
            addMatchingPassiveEffects(passiveEffects, effects.passiveEffects, equippedStack.slotId());
        }

        for (PotionEffectDataManager.SetTier tier : getActiveSetTiers(equippedStacks, manager)) {
            passiveEffects.addAll(tier.effects.passiveEffects);
        }

        return passiveEffects;
    }

    /**
     * onHit picks the onHitEffects lists (the player dealt the damage) over the onHurtEffects
     * lists (the player took it), from both items and active set tiers. The slot filter applies
     * only to item entries.
     */
    private List<PotionEffectDataManager.OnHitEffect> collectTriggeredEffects(List<EquipmentUtils.EquippedStack> equippedStacks,
                                                                               PotionEffectDataManager manager,
                                                                               boolean onHit) {
        List<PotionEffectDataManager.OnHitEffect> triggeredEffects = new ArrayList<>();

        for (EquipmentUtils.EquippedStack equippedStack : equippedStacks) {
            PotionEffectDataManager.ItemEffects effects = manager.getEffects(equippedStack.stack());
            List<PotionEffectDataManager.OnHitEffect> source = onHit ? effects.onHitEffects : effects.onHurtEffects;
            addMatchingTriggeredEffects(triggeredEffects, source, equippedStack.slotId());
        }

        for (PotionEffectDataManager.SetTier tier : getActiveSetTiers(equippedStacks, manager)) {
            List<PotionEffectDataManager.OnHitEffect> source = onHit ? tier.effects.onHitEffects : tier.effects.onHurtEffects;
            triggeredEffects.addAll(source);
        }

        return triggeredEffects;
    }

    /**
     * Returns every tier whose requiredPieces is at most the matching piece count, so tiers stack:
     * with 4 matching pieces and tiers at 2 and 4, both are active, and with 1 piece neither is.
     * The order is set-bonus order, then tier order.
     */
    private List<PotionEffectDataManager.SetTier> getActiveSetTiers(List<EquipmentUtils.EquippedStack> equippedStacks,
                                                                     PotionEffectDataManager manager) {
        List<PotionEffectDataManager.SetTier> activeTiers = new ArrayList<>();

        for (PotionEffectDataManager.SetBonus setBonus : manager.getSetBonuses()) {
            int pieces = EquipmentUtils.countMatching(equippedStacks, setBonus.pieceMatch);
            for (PotionEffectDataManager.SetTier tier : setBonus.tiers) {
                if (pieces >= tier.requiredPieces) {
                    activeTiers.add(tier);
                }
            }
        }

        return activeTiers;
    }

    private void addMatchingPassiveEffects(List<PotionEffectDataManager.PassiveEffect> destination,
                                           List<PotionEffectDataManager.PassiveEffect> effects,
                                           String slotId) {
        for (PotionEffectDataManager.PassiveEffect effect : effects) {
            if (matchesSlot(effect.slot, slotId)) {
                destination.add(effect);
            }
        }
    }

    private void addMatchingTriggeredEffects(List<PotionEffectDataManager.OnHitEffect> destination,
                                             List<PotionEffectDataManager.OnHitEffect> effects,
                                             String slotId) {
        for (PotionEffectDataManager.OnHitEffect effect : effects) {
            if (matchesSlot(effect.slot, slotId)) {
                destination.add(effect);
            }
        }
    }

    /**
     * "any" in any letter case matches every slot. Otherwise a leading lowercase "curios:" is
     * stripped and the rest is compared ignoring case. So "curios:Ring" and "ring" both match slot
     * id "RING", while "CURIOS:ring" keeps its prefix and fails.
     */
    private boolean matchesSlot(String expectedSlot, String slotId) {
        if ("any".equalsIgnoreCase(expectedSlot)) {
            return true;
        }

        String normalized = expectedSlot;
        if (normalized.startsWith("curios:")) {
            normalized = normalized.substring("curios:".length());
        }
        return normalized.equalsIgnoreCase(slotId);
    }

    private void applyPassiveEffects(Player player, List<PotionEffectDataManager.PassiveEffect> passiveEffects) {
        // Keyed by effect in insertion order, so each effect is applied once, in the order it
        // first appeared, using the entry pickStrongerPassive kept.
        Map<MobEffect, PotionEffectDataManager.PassiveEffect> resolvedEffects = new LinkedHashMap<>();

        for (PotionEffectDataManager.PassiveEffect effect : passiveEffects) {
            resolvedEffects.merge(effect.effect, effect, this::pickStrongerPassive);
        }

        for (PotionEffectDataManager.PassiveEffect effect : resolvedEffects.values()) {
            // Permanent entries use a fixed 60 ticks, which stays in force only because this runs
            // on every player tick.
            int duration = effect.permanent ? 60 : effect.duration;
            // The flags after the amplifier mark the instance as ambient, hide its particles and
            // keep its icon shown.
            MobEffectInstance instance = new MobEffectInstance(
                    BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.effect),
                    duration,
                    effect.amplifier,
                    true,
                    false,
                    true
            );
            player.addEffect(instance);
        }
    }

    private void applyTriggeredEffects(LivingEntity self,
                                       LivingEntity attacker,
                                       LivingEntity victim,
                                       List<PotionEffectDataManager.OnHitEffect> triggeredEffects) {
        // Grouping by target first keeps the same effect aimed at different targets separate, so
        // one effect on the victim and on self are both applied. Within one target, only the
        // strongest entry per effect survives.
        Map<PotionEffectDataManager.EffectTarget, Map<MobEffect, PotionEffectDataManager.OnHitEffect>> resolvedEffects = new LinkedHashMap<>();

        for (PotionEffectDataManager.OnHitEffect effect : triggeredEffects) {
            resolvedEffects.computeIfAbsent(effect.target, ignored -> new LinkedHashMap<>())
                    .merge(effect.effect, effect, this::pickStrongerTriggered);
        }

        for (Map<MobEffect, PotionEffectDataManager.OnHitEffect> effectsByTarget : resolvedEffects.values()) {
            for (PotionEffectDataManager.OnHitEffect effect : effectsByTarget.values()) {
                // nextDouble returns values in [0, 1), so a chance of 1.0 or above always passes
                // and 0.25 passes about one roll in four. Each surviving entry gets its own roll.
                if (!(random.nextDouble() <= effect.chance)) {
                    continue;
                }

                // Null here means an ATTACKER entry with no living attacker; that effect is
                // skipped and the rest still run.
                LivingEntity target = resolveTarget(effect.target, self, attacker, victim);
                if (target == null) {
                    continue;
                }

                MobEffectInstance instance = new MobEffectInstance(
                        BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.effect),
                        effect.duration,
                        effect.amplifier,
                        true,
                        false,
                        true
                );
                target.addEffect(instance);
            }
        }
    }

    private LivingEntity resolveTarget(PotionEffectDataManager.EffectTarget target,
                                       LivingEntity self,
                                       LivingEntity attacker,
                                       LivingEntity victim) {
        // Maps the three EffectTarget constants directly to the entities passed in; for on-hit
        // calls, self and attacker are the same player.
        return switch (target) {
            case SELF -> self;
            case ATTACKER -> attacker;
            case VICTIM -> victim;
        };
    }

    /**
     * Ranks by amplifier, then by effective duration with permanent counted as 60, then prefers
     * permanent, and keeps the earlier entry on a full tie. For example, amplifier 1 for 200 ticks
     * beats amplifier 1 permanent (200 > 60), while amplifier 2 for 20 ticks beats both.
     */
    private PotionEffectDataManager.PassiveEffect pickStrongerPassive(PotionEffectDataManager.PassiveEffect current,
                                                                       PotionEffectDataManager.PassiveEffect challenger) {
        if (challenger.amplifier != current.amplifier) {
            return challenger.amplifier > current.amplifier ? challenger : current;
        }

        int challengerDuration = challenger.permanent ? 60 : challenger.duration;
        int currentDuration = current.permanent ? 60 : current.duration;
        if (challengerDuration != currentDuration) {
            return challengerDuration > currentDuration ? challenger : current;
        }

        if (challenger.permanent != current.permanent) {
            return challenger.permanent ? challenger : current;
        }

        return current;
    }

    /**
     * Ranks by amplifier, then trigger chance, then duration, and keeps the earlier entry on a
     * full tie. For example, amplifier 0 at chance 0.5 beats amplifier 0 at chance 0.3 whatever
     * the durations.
     */
    private PotionEffectDataManager.OnHitEffect pickStrongerTriggered(PotionEffectDataManager.OnHitEffect current,
                                                                       PotionEffectDataManager.OnHitEffect challenger) {
        if (challenger.amplifier != current.amplifier) {
            return challenger.amplifier > current.amplifier ? challenger : current;
        }

        if (challenger.chance != current.chance) {
            return challenger.chance > current.chance ? challenger : current;
        }

        if (challenger.duration != current.duration) {
            return challenger.duration > current.duration ? challenger : current;
        }

        return current;
    }
}
