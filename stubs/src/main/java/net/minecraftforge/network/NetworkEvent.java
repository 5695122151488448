// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** The receiving side's view of one delivered message. */
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** sender: the sending client's player for client-to-server messages, null on the client. */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** Runs the work at once: delivery already happens on the host's single main thread. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }
        public boolean getPacketHandled() { return packetHandled; }
        public ServerPlayer getSender() { return sender; }
    }
}
