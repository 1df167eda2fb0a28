// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type's codec and handler; versions are not checked.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> REGISTERED = new HashMap<>();

    /**
     * NeoForge compares this version between both sides when they connect; here it is dropped.
     */
    public PayloadRegistrar versioned(String version) {
        return this;
    }

    /**
     * No effect here; NeoForge lets peers without the payload connect.
     */
    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type, new Registration<>(codec, handler));
        return this;
    }

    public static Registration<?> registration(CustomPacketPayload.Type<?> type) {
        Registration<?> registration = REGISTERED.get(type);
        if (registration == null) {
            throw new IllegalStateException("No payload registered for " + type.id());
        }
        return registration;
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {
    }
}
