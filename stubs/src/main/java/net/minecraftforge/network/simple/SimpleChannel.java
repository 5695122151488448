// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel between the server and the one client of this process. Delivery is
 * synchronous: the message is encoded into real bytes (message id as var-int, then the payload),
 * decoded from those bytes by the decoder registered for that id, and handed to its consumer.
 */
public class SimpleChannel {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();
    private static final Map<Class<?>, Integer> DELIVERED = new LinkedHashMap<>();
    private static ServerPlayer client;

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, MessageBuilder<?>> byId = new HashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
                         Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
        synchronized (CHANNELS) {
            CHANNELS.add(this);
        }
    }

    public ResourceLocation getName() { return name; }

    /** Host side: this side's protocol version string. */
    public String getProtocolVersion() { return version.get(); }

    /** Host side: the message class registered under an id, or null. */
    public Class<?> getMessageType(int id) {
        MessageBuilder<?> m = byId.get(id);
        return m == null ? null : m.type;
    }

    /** Host side: attaches the one client to this server player, if every channel's protocol predicates pass on both sides; true when connected. */
    public static boolean connectClient(ServerPlayer player) {
        synchronized (CHANNELS) {
            for (SimpleChannel ch : CHANNELS) {
                // Both sides run this same code, so each side offers the channel's own version string.
                String v = ch.version.get();
                if (!ch.clientAccepted.test(v) || !ch.serverAccepted.test(v)) return false;
            }
        }
        client = player;
        return true;
    }

    /** Host side: detaches the client. */
    public static void disconnectClient() {
        client = null;
    }

    /** Host side: the player the client is attached to, or null. */
    public static ServerPlayer connectedPlayer() {
        return client;
    }

    /** Host side: how many messages of this class were delivered (either direction) since start. */
    public static int deliveredCount(Class<?> type) {
        synchronized (DELIVERED) {
            return DELIVERED.getOrDefault(type, 0);
        }
    }

    public <M> SimpleChannel.MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id);
    }

    /** Delivers to the target player's client; nothing when that player has no client attached. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        ServerPlayer player = target.getPlayer();
        if (player != null && player == client) deliver(message, null);
    }

    /** Delivers to the server from the attached client; nothing when no client is attached. */
    public <MSG> void sendToServer(MSG message) {
        if (client != null) deliver(message, client);
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, ServerPlayer sender) {
        MessageBuilder<MSG> out = (MessageBuilder<MSG>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(out.id);
        if (out.encoder != null) out.encoder.accept(message, buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);

        ByteBuf wire = Unpooled.wrappedBuffer(bytes);
        FriendlyByteBuf in = new FriendlyByteBuf(wire);
        int id = in.m_130242_();
        MessageBuilder<Object> handler = (MessageBuilder<Object>) byId.get(id);
        if (handler == null || handler.decoder == null) throw new IllegalStateException("No decoder for message id " + id + " on " + name);
        Object decoded = handler.decoder.apply(in);
        synchronized (DELIVERED) {
            DELIVERED.merge(decoded.getClass(), 1, Integer::sum);
        }
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        if (handler.consumer != null) handler.consumer.accept(decoded, () -> context);
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<MSG> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public SimpleChannel.MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public SimpleChannel.MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        public SimpleChannel.MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            // Unlike Forge, the packet is not marked handled after the handler runs.
            this.consumer = handler;
            return this;
        }

        /** Registers the message under its id (registering the same id again replaces it, for repeated loads). */
        public void add() {
            MessageBuilder<?> old = channel.byId.put(id, this);
            if (old != null) channel.byType.remove(old.type);
            channel.byType.put(type, this);
        }
    }
}
