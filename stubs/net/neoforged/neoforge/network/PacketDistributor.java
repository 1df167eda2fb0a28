// Stand-in for NeoForge's PacketDistributor: a loopback client, encoding each payload with its registered codec, decoding it and handing it to its handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /**
     * The player argument is ignored.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(PayloadRegistrar.registration(payload.type()), payload);
        for (CustomPacketPayload other : payloads) {
            deliver(PayloadRegistrar.registration(other.type()), other);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        // enqueueWork runs the task at once here; NeoForge queues it on the receiving main thread.
        registration.handler().handle(received, task -> CompletableFuture.runAsync(task, Runnable::run));
    }
}
