/*
 * Registers SyncPotionEffectsPayload as a server-to-client packet on a versioned channel marked
 * optional, so a connection is not refused when the other side lacks the channel.
 */
package com.briletra.neopoteffectset.network;

import com.briletra.neopoteffectset.NeoPotEffectSet;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class NetworkHandler {

    private static final String PROTOCOL_VERSION = "1.0.0";

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(NeoPotEffectSet.MODID)
                .versioned(PROTOCOL_VERSION)
                .optional();

        registrar.playToClient(
                SyncPotionEffectsPayload.TYPE,
                SyncPotionEffectsPayload.STREAM_CODEC,
                SyncPotionEffectsPayload::handle
        );
    }
}
