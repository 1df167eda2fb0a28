// Stand-in for NeoForge's IPayloadContext: only queueing work for the receiving side's main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);
}
