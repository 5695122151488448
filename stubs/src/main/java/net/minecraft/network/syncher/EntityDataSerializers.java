// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

/** Built-in serializers, with their vanilla 1.20.1 ids. */
public class EntityDataSerializers {
    /**
     * Holds only the serializers registered below; ids that vanilla 1.20.1 also defines but this
     * stub leaves out, such as 8, 9, 11, 12, 15 and 17 to 19, give null from getSerializer here,
     * unlike vanilla, which has a serializer for each of them.
     */
    private static final Map<Integer, EntityDataSerializer<?>> BY_ID = new HashMap<>();
    private static final Map<EntityDataSerializer<?>, Integer> IDS = new HashMap<>();

    public static final EntityDataSerializer<Byte> f_135027_ = register(0, (b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    public static final EntityDataSerializer<Integer> f_135028_ = register(1, FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    public static final EntityDataSerializer<Long> f_244073_ = register(2, (b, v) -> b.writeLong(v), FriendlyByteBuf::readLong);
    public static final EntityDataSerializer<Float> f_135029_ = register(3, (b, v) -> b.writeFloat(v), FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<String> f_135030_ = register(4, FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
    /** COMPONENT: plain text here. */
    public static final EntityDataSerializer<Component> f_135031_ = register(5, (b, v) -> b.m_130070_(v.getString()), b -> Component.m_237113_(b.m_130277_()));
    public static final EntityDataSerializer<Optional<Component>> f_135032_ = optional(6, f_135031_);
    /** ITEM_STACK */
    public static final EntityDataSerializer<ItemStack> f_135033_ = register(7, FriendlyByteBuf::m_130055_, FriendlyByteBuf::m_130267_);
    public static final EntityDataSerializer<Boolean> f_135035_ = register(10, (b, v) -> b.writeBoolean(v), FriendlyByteBuf::readBoolean);
    public static final EntityDataSerializer<BlockPos> f_135038_ = register(13, FriendlyByteBuf::m_130064_, FriendlyByteBuf::m_130135_);
    public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = optional(14, f_135038_);
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = optional(16, EntityDataSerializer.simple(FriendlyByteBuf::m_130077_, FriendlyByteBuf::m_130259_));
    public static final EntityDataSerializer<OptionalInt> f_135044_ = register(20,
            (b, v) -> b.m_130130_(v.orElse(-1) + 1), b -> { int i = b.m_130242_(); return i == 0 ? OptionalInt.empty() : OptionalInt.of(i - 1); });
    /** POSE: by ordinal. */
    public static final EntityDataSerializer<Pose> f_135045_ = register(21, (b, v) -> b.m_130130_(v.ordinal()), b -> Pose.values()[b.m_130242_()]);

    private static <T> EntityDataSerializer<T> register(int id, BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return register(id, EntityDataSerializer.simple(writer, reader));
    }

    private static <T> EntityDataSerializer<T> register(int id, EntityDataSerializer<T> serializer) {
        BY_ID.put(id, serializer);
        IDS.put(serializer, id);
        return serializer;
    }

    private static <T> EntityDataSerializer<Optional<T>> optional(int id, EntityDataSerializer<T> inner) {
        return register(id, (b, v) -> {
            b.writeBoolean(v.isPresent());
            v.ifPresent(x -> inner.m_6856_(b, x));
        }, b -> b.readBoolean() ? Optional.of(inner.m_6709_(b)) : Optional.empty());
    }

    /** The serializer with this id, or null. */
    public static EntityDataSerializer<?> getSerializer(int id) { return BY_ID.get(id); }

    /** The id of this serializer, or -1. */
    public static int getSerializedId(EntityDataSerializer<?> serializer) { return IDS.getOrDefault(serializer, -1); }
}
