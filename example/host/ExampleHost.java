// The host's part, standing in for NeoForge: loads the mod, reloads a data pack and drives each job once.
package host;

import com.briletra.neopoteffectset.NeoPotEffectSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import top.theillusivec4.curios.api.CuriosApi;

public final class ExampleHost {
    /**
     * Slot names that equip() sends to the player's own equipment through EquipmentSlot.byName;
     * any other name is used as a Curios slot identifier.
     */
    private static final List<String> VANILLA_SLOTS = List.of("mainhand", "offhand", "head", "chest", "legs", "feet");

    public static void main(String[] args) {
        // With no arguments there is no data-pack folder to reload, so it prints the usage line
        // and exits with status 2.
        if (args.length == 0) {
            System.err.println("usage: <data-pack folder> [<slot>=<item id> ...] [loot=<loot table id> ...]");
            System.exit(2);
        }
        // The mod is constructed before the reload because reload() gets its listeners from the
        // AddReloadListenerEvent that the mod's handlers fill.
        loadMod();
        reload(Path.of(args[0]));

        ServerPlayer player = new ServerPlayer();
        List<ItemStack> equipped = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps any later '=' inside the value, so "loot=a=b" gives the key
            // "loot" and the value "a=b".
            String[] pair = args[i].split("=", 2);
            // "loot" is a reserved key: "loot=minecraft:chests/a" prints that table's pools and
            // equips nothing.
            if (pair[0].equals("loot")) {
                System.out.print("Loot table " + pair[1] + " pools:\n" + loadLootTable(pair[1]));
            } else {
                equipped.add(equip(player, pair[0], pair[1]));
            }
        }

        // As at login: the data packs sync to the player before the first tick.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(player));
        // One post-tick event is posted, so the printout that follows shows what a single tick
        // does with the equipped items.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        printEffects("After one tick, player", player);

        // The mob is created in the player's level, so both entities belong to the same world.
        LivingEntity mob = new LivingEntity(player.level());
        // The player hits the mob here and the mob hits the player below, with both entities
        // printed after each hit; nothing clears effects between prints, so the later lists also
        // hold the earlier effects.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(mob, new DamageSource(player)));
        printEffects("Player hits mob: player", player);
        printEffects("Player hits mob: mob", mob);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(player, new DamageSource(mob)));
        printEffects("Mob hits player: player", player);
        printEffects("Mob hits player: mob", mob);

        for (ItemStack stack : equipped) {
            System.out.println("Tooltip of " + stack.getItem() + ":");
            tooltip(stack, player).forEach(line -> System.out.println("  " + line));
        }
    }

    /** Loads the mod as NeoForge does: the mod list (with Curios), the constructor, then payload registration on the mod bus. */
    public static void loadMod() {
        // The id is read from the @Mod annotation, so the mod list and the container use the same
        // id the class declares.
        String modId = NeoPotEffectSet.class.getAnnotation(Mod.class).value();
        // Curios is listed as loaded next to the mod, so Curios slots take part.
        ModList.set(new ModList(List.of(modId, "curios")));
        IEventBus modBus = BusBuilder.builder().build();
        // The constructor gets the mod bus first, and payload registration is posted on that same
        // bus afterwards, so handlers the constructor adds receive the event.
        new NeoPotEffectSet(modBus, new ModContainer(modId));
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** A data-pack reload: binds the folder's item tags, then runs every listener the mod adds over the folder. */
    public static void reload(Path packFolder) {
        // Every lookup through this manager resolves against the one pack folder.
        ResourceManager resources = () -> packFolder;
        // Item tags are bound before the listeners run, so tag contents exist when their data is
        // applied.
        BuiltInRegistries.ITEM.bindTags(resources);
        // The listeners are whatever handlers add to the event, and each one reloads over the same
        // folder in the order it was added.
        for (PreparableReloadListener listener : NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners()) {
            listener.reload(resources);
        }
    }

    /**
     * Starts from a new empty table and returns the table the event holds after posting, so any
     * pools that handlers add are included.
     */
    public static LootTable loadLootTable(String id) {
        return NeoForge.EVENT_BUS.post(new LootTableLoadEvent(ResourceLocation.parse(id), new LootTable())).getTable();
    }

    /** Puts the item in a vanilla slot, or in the Curios slot of that name. */
    public static ItemStack equip(Player player, String slot, String itemId) {
        // An unknown item id fails at once with an IllegalArgumentException that names it.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + itemId)));
        if (VANILLA_SLOTS.contains(slot)) {
            player.setItemSlot(EquipmentSlot.byName(slot), stack);
        } else {
            // Always fills index 0 of the named Curios slot; orElseThrow fails when the player has
            // no Curios inventory.
            CuriosApi.getCuriosInventory(player).orElseThrow().setEquippedCurio(slot, 0, stack);
        }
        return stack;
    }

    /**
     * Posts an ItemTooltipEvent over an empty list, so the result holds only the lines handlers
     * add, each flattened to plain text.
     */
    public static List<String> tooltip(ItemStack stack, Player player) {
        List<Component> lines = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines));
        return lines.stream().map(Component::getString).toList();
    }

    /**
     * Prints each active effect's registry key, amplifier and remaining duration in ticks.
     */
    private static void printEffects(String who, LivingEntity entity) {
        System.out.println(who + " effects:");
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            System.out.println("  " + BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value())
                    + " amplifier " + effect.getAmplifier() + ", " + effect.getDuration() + " ticks");
        }
    }
}
