/*
 * Appends effect descriptions to item tooltips when an item has direct potion effects or belongs
 * to one or more set bonuses, both looked up through the shared PotionEffectDataManager instance.
 * The event handler gathers both kinds of data and the player's equipped stacks. It adds a blank
 * separator line, then the direct-effect section, then the set-bonus section. In the set-bonus
 * section, each tier is marked active when enough matching pieces are equipped. Private helpers
 * turn each effect into text: its translated name, a roman-numeral level, a duration in seconds,
 * and optional slot, target and chance tags.
 */
package com.briletra.neopoteffectset.tooltip;

import com.briletra.neopoteffectset.data.PotionEffectDataManager;
import com.briletra.neopoteffectset.util.EquipmentUtils;

import java.util.Collections;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds informative tooltip lines describing our effects,
 * including direct effects and full set-bonus tiers.
 */
@ParametersAreNonnullByDefault
public class TooltipHandler {

    /**
     * Returns early for an empty stack, a missing manager, or an item with neither direct effects
     * nor sets. The blank separator is therefore only added when at least one section follows it.
     */
    @SubscribeEvent
    public void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) return;

        PotionEffectDataManager manager = PotionEffectDataManager.getInstance();
        if (manager == null) return;

        PotionEffectDataManager.ItemEffects effectsForItem = manager.getEffects(stack);
        List<PotionEffectDataManager.SetBonus> matchingSets = manager.getSetBonusesForStack(stack);

        boolean hasDirectEffects = !effectsForItem.isEmpty();
        boolean hasMatchingSets = !matchingSets.isEmpty();

        // Only add tooltips if we have something to show
        if (!hasDirectEffects && !hasMatchingSets) return;

        Player player = event.getEntity();
        // With no player, the list is empty, and addSetTooltip reads an empty list as having no
        // equipment information. A player with nothing equipped gets the same result: no equipped
        // count and no tier marked ACTIVE.
        List<EquipmentUtils.EquippedStack> equippedStacks = player == null
                ? Collections.emptyList()
                : EquipmentUtils.getEquippedStacks(player);

        // Add a space separator before our tooltip section
        event.getToolTip().add(Component.literal(" "));

        if (hasDirectEffects) {
            addDirectEffectTooltip(event, effectsForItem);
        }
        if (hasMatchingSets) {
            addSetTooltip(event, matchingSets, equippedStacks);
        }
    }

    /**
     * Passive effects are listed without a sub-header. The on-hit and on-hurt headers appear only
     * when their lists are non-empty. On-hit lines default to the VICTIM target and on-hurt lines
     * to SELF, so a target tag shows only when an effect aims elsewhere.
     */
    private void addDirectEffectTooltip(ItemTooltipEvent event, PotionEffectDataManager.ItemEffects effectsForItem) {
        // Section header for direct potion effects
        event.getToolTip().add(Component.translatable("tooltip.neopoteffectset.potion_effects").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));

        // Passive effects first
        for (PotionEffectDataManager.PassiveEffect pe : effectsForItem.passiveEffects) {
            String effName = Component.translatable(pe.effect.getDescriptionId()).getString();
            String slotName = prettySlot(pe.slot);
            String durationStr = pe.permanent ? "(Permanent)" : "(" + formatSeconds(pe.duration) + ")";
            // Builds the same text as describePassive(pe, true). For example, amplifier 1,
            // duration 200 and slot "head" give " - <name> II (10s) [head]". The slot tag is left
            // out when the slot is "any", compared case-insensitively.
            String line = " - " + effName + " " + roman(pe.amplifier + 1) + " " + durationStr + (!"any".equalsIgnoreCase(pe.slot) ? " [" + slotName + "]" : "");
            event.getToolTip().add(Component.literal(line).withStyle(ChatFormatting.GREEN));
        }

        // On-hit effects
        if (!effectsForItem.onHitEffects.isEmpty()) {
            event.getToolTip().add(Component.translatable("tooltip.neopoteffectset.on_hit").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            for (PotionEffectDataManager.OnHitEffect oh : effectsForItem.onHitEffects) {
                String line = describeTriggered(oh, true, PotionEffectDataManager.EffectTarget.VICTIM);
                event.getToolTip().add(Component.literal(" * " + line).withStyle(ChatFormatting.RED));
            }
        }

        // On-hurt effects
        if (!effectsForItem.onHurtEffects.isEmpty()) {
            event.getToolTip().add(Component.translatable("tooltip.neopoteffectset.on_hurt").withStyle(ChatFormatting.BLUE, ChatFormatting.BOLD));
            for (PotionEffectDataManager.OnHitEffect oh : effectsForItem.onHurtEffects) {
                String line = describeTriggered(oh, true, PotionEffectDataManager.EffectTarget.SELF);
                event.getToolTip().add(Component.literal(" * " + line).withStyle(ChatFormatting.BLUE));
            }
        }
    }

    /**
     * Each set is listed as an aqua header followed by its tiers in list order. A tier's passive,
     * on-hit and on-hurt lines all share the tier's prefix and colour.
     */
    private void addSetTooltip(ItemTooltipEvent event,
                               List<PotionEffectDataManager.SetBonus> matchingSets,
                               List<EquipmentUtils.EquippedStack> equippedStacks) {
        event.getToolTip().add(Component.translatable("tooltip.neopoteffectset.set_bonuses").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        for (PotionEffectDataManager.SetBonus setBonus : matchingSets) {
            // Skips matching when no equipment is known; the count then stays 0 and is never
            // displayed.
            int equippedMatches = equippedStacks.isEmpty()
                    ? 0
                    : EquipmentUtils.countMatching(equippedStacks, setBonus.pieceMatch);

            String header = " - " + setBonus.getDisplayName();
            if (!equippedStacks.isEmpty()) {
                header += " [" + equippedMatches + " equipped]";
            }
            event.getToolTip().add(Component.literal(header).withStyle(ChatFormatting.AQUA));

            for (PotionEffectDataManager.SetTier tier : setBonus.tiers) {
                // Example: with 3 matching pieces equipped, a 2-piece tier prints "   2p ACTIVE"
                // in gold and a 4-piece tier prints "   4p" in dark gray.
                boolean active = !equippedStacks.isEmpty() && equippedMatches >= tier.requiredPieces;
                ChatFormatting tierColor = active ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY;
                String tierPrefix = "   " + tier.requiredPieces + "p" + (active ? " ACTIVE" : "");

                // Passive
                for (PotionEffectDataManager.PassiveEffect pe : tier.effects.passiveEffects) {
                    String line = tierPrefix + " Passive: " + describePassive(pe, false);
                    event.getToolTip().add(Component.literal(line).withStyle(tierColor));
                }
                // On-hit
                for (PotionEffectDataManager.OnHitEffect oh : tier.effects.onHitEffects) {
                    String line = tierPrefix + " On Hit: " + describeTriggered(oh, false, PotionEffectDataManager.EffectTarget.VICTIM);
                    event.getToolTip().add(Component.literal(line).withStyle(tierColor));
                }
                // On-hurt
                for (PotionEffectDataManager.OnHitEffect oh : tier.effects.onHurtEffects) {
                    String line = tierPrefix + " On Hurt: " + describeTriggered(oh, false, PotionEffectDataManager.EffectTarget.SELF);
                    event.getToolTip().add(Component.literal(line).withStyle(tierColor));
                }
            }
        }
    }

    /**
     * Slot tags are only produced when includeSlot is true; every call in this class passes false.
     */
    private String describePassive(PotionEffectDataManager.PassiveEffect pe, boolean includeSlot) {
        String effName = Component.translatable(pe.effect.getDescriptionId()).getString();
        String durationStr = pe.permanent ? "(Permanent)" : "(" + formatSeconds(pe.duration) + ")";
        String base = effName + " " + roman(pe.amplifier + 1) + " " + durationStr;
        if (includeSlot && !"any".equalsIgnoreCase(pe.slot)) base += " [" + prettySlot(pe.slot) + "]";
        return base;
    }

    private String describeTriggered(PotionEffectDataManager.OnHitEffect oh, boolean includeSlot, PotionEffectDataManager.EffectTarget defaultTarget) {
        String effName = Component.translatable(oh.effect.getDescriptionId()).getString();
        String durationStr = " (" + formatSeconds(oh.duration) + ")";
        // A chance below 1.0 is shown as a percentage truncated by the int cast, so 0.255 becomes
        // "[25%]". A chance of 1.0 or more shows no tag.
        String chance = oh.chance < 1.0 ? " [" + (int) (oh.chance * 100.0) + "%]" : "";
        String base = effName + " " + roman(oh.amplifier + 1) + durationStr + chance;
        if (includeSlot && !"any".equalsIgnoreCase(oh.slot)) base += " [" + prettySlot(oh.slot) + "]";
        // ATTACKER differs from both defaults, so it is always tagged. A tag also appears if an
        // on-hit effect targets SELF or an on-hurt effect targets VICTIM.
        if (oh.target != defaultTarget) base += " [" + prettyTarget(oh.target) + "]";
        return base;
    }

    /**
     * A null slot gives an empty string, and a "curios:" prefix is stripped, so "curios:ring"
     * becomes "ring". The six listed names are returned lowercased, so "HEAD" becomes "head". Any
     * other string comes back unchanged, including its case.
     */
    private static String prettySlot(String s) {
        if (s == null) return "";
        if (s.startsWith("curios:")) return s.substring("curios:".length());
        return switch (s.toLowerCase()) {
            case "head" -> "head";
            case "chest" -> "chest";
            case "legs" -> "legs";
            case "feet" -> "feet";
            case "mainhand" -> "mainhand";
            case "offhand" -> "offhand";
            default -> s;
        };
    }

    /**
     * The switch expression has no default branch, so it must cover every EffectTarget constant to
     * compile.
     */
    private static String prettyTarget(PotionEffectDataManager.EffectTarget t) {
        return switch (t) {
            case SELF -> "self";
            case VICTIM -> "victim";
            case ATTACKER -> "attacker";
        };
    }

    /**
     * Converts game ticks to whole seconds at 20 ticks per second, rounding down with a minimum of
     * 1. For example, 250 ticks gives "12s", while 30 or 0 ticks give "1s".
     */
    private static String formatSeconds(int ticks) {
        int s = Math.max(1, ticks / 20);
        return s + "s";
    }

    /**
     * Callers pass amplifier + 1. Values 1 to 10 map to numerals and 0 maps to an empty string.
     * Anything outside 0 to 10 falls back to decimal, so amplifier 10 prints "11".
     */
    private static String roman(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        if (n >= 0 && n < r.length) return r[n];
        return String.valueOf(n);
    }
}
