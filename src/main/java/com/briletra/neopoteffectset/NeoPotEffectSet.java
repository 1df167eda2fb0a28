/*
 * Mod entry point that connects data-pack loading, loot table injection and client sync on the
 * game event bus. The constructor subscribes the effect and tooltip handlers plus three private
 * listeners, and registers the network setup on the mod bus. One pair of data managers lives as
 * long as this object and is handed to every reload event, so each reload refills the same
 * instances. Loot table loading reads injections from one manager, and data pack sync sends the
 * other manager's rules and set bonuses to players.
 */
package com.briletra.neopoteffectset;

import com.briletra.neopoteffectset.data.LootInjectionDataManager;
import com.briletra.neopoteffectset.data.PotionEffectDataManager;
import com.briletra.neopoteffectset.effect.PotionEffectHandler;
import com.briletra.neopoteffectset.network.NetworkHandler;
import com.briletra.neopoteffectset.network.SyncPotionEffectsPayload;
import com.briletra.neopoteffectset.tooltip.TooltipHandler;
import com.mojang.logging.LogUtils;

import javax.annotation.ParametersAreNonnullByDefault;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@Mod(NeoPotEffectSet.MODID)
@ParametersAreNonnullByDefault
public class NeoPotEffectSet {

    public static final String MODID = "neopoteffectset";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each reload event receives this same instance, so the sync listener always reads whatever
     * the latest reload produced.
     */
    private final PotionEffectDataManager dataManager = new PotionEffectDataManager();
    /**
     * Its constructor also stores itself as the static instance returned by
     * LootInjectionDataManager.getInstance().
     */
    private final LootInjectionDataManager lootInjectionDataManager = new LootInjectionDataManager();

    public NeoPotEffectSet(IEventBus modEventBus, ModContainer modContainer) {
        NeoForge.EVENT_BUS.register(new PotionEffectHandler());
        NeoForge.EVENT_BUS.register(new TooltipHandler());
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(this::onLootTableLoad);
        NeoForge.EVENT_BUS.addListener(this::onDatapackSync);
        // Payload registration goes on the mod bus, unlike the gameplay listeners above, which go
        // on the game bus.
        modEventBus.addListener(NetworkHandler::register);
    }

    /**
     * Both managers must be added on every reload, or a reload would leave their maps untouched.
     */
    private void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(dataManager);
        event.addListener(lootInjectionDataManager);
    }

    private void onLootTableLoad(LootTableLoadEvent event) {
        // Adds pools to the table as it loads, using whichever injection map getInjections
        // currently selects.
        lootInjectionDataManager.injectInto(event.getName(), event.getTable());
    }

    /**
     * Runs when data packs sync to players (login and /reload), so each client's manager gets the
     * rules and set bonuses for its tooltips.
     */
    private void onDatapackSync(OnDatapackSyncEvent event) {
        // One payload is built and sent to every relevant player.
        SyncPotionEffectsPayload payload = new SyncPotionEffectsPayload(dataManager.getRules(), dataManager.getSetBonuses());
        event.getRelevantPlayers().forEach(player -> PacketDistributor.sendToPlayer(player, payload));
    }
}
