// Stand-in for NeoForge's OnDatapackSyncEvent: data packs are synced to a player that logs in.
package net.neoforged.neoforge.event;

import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final ServerPlayer player;

    public OnDatapackSyncEvent(ServerPlayer player) {
        this.player = player;
    }

    public Stream<ServerPlayer> getRelevantPlayers() {
        return Stream.of(player);
    }
}
