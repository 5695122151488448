// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.network.FriendlyByteBuf;

/** Entity synched data: items by id (0..254), each with its serializer, default and current value. */
public class SynchedEntityData {
    private final Map<Integer, Item<?>> items = new TreeMap<>();

    private static final class Item<T> {
        final EntityDataSerializer<T> serializer;
        final T initial;
        T value;

        Item(EntityDataSerializer<T> serializer, T initial) {
            this.serializer = serializer;
            this.initial = initial;
            this.value = initial;
        }
    }

    public SynchedEntityData() {}

    /** Defines an item; throws for an id out of range or already defined. */
    public <T> void define(int id, EntityDataSerializer<T> serializer, T defaultValue) {
        if (id < 0 || id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        if (items.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        items.put(id, new Item<>(serializer, defaultValue));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int id) { return (T) item(id).value; }

    /**
     * Only assigns here: no equality check or dirty mark, unlike vanilla, which marks a changed
     * item to be sent.
     */
    @SuppressWarnings("unchecked")
    public <T> void set(int id, T value) { ((Item<T>) item(id)).value = value; }

    private Item<?> item(int id) {
        Item<?> item = items.get(id);
        if (item == null) throw new IllegalArgumentException("No synched data item with id " + id);
        return item;
    }

    /** getNonDefaultValues: the items whose value differs from their default, or null when none. */
    public List<SynchedEntityData.DataValue<?>> m_252804_() {
        List<DataValue<?>> out = null;
        for (Map.Entry<Integer, Item<?>> e : items.entrySet()) {
            if (!Objects.equals(e.getValue().value, e.getValue().initial)) {
                if (out == null) out = new ArrayList<>();
                out.add(value(e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    private static <T> DataValue<T> value(int id, Item<T> item) { return new DataValue<>(id, item.serializer, item.value); }

    /** assignValues: sets each value by id; unknown ids are skipped, a serializer mismatch throws (as vanilla). */
    @SuppressWarnings("unchecked")
    public void m_135356_(List<SynchedEntityData.DataValue<?>> values) {
        for (DataValue<?> v : values) {
            Item<Object> item = (Item<Object>) items.get(v.f_252469_());
            if (item == null) continue;
            if (item.serializer != v.f_252511_()) {
                throw new IllegalStateException("Invalid entity data item type for field " + v.f_252469_());
            }
            // No entity is told of the change here, unlike vanilla, which calls the entity's
            // onSyncedDataUpdated.
            item.value = v.f_252525_();
        }
    }

    /** A packed synched value. */
    public static record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
        /** read: serializer id (var-int) and value; the id byte was read by the caller. */
        public static SynchedEntityData.DataValue<?> m_252860_(FriendlyByteBuf buf, int id) {
            int serializerId = buf.m_130242_();
            EntityDataSerializer<?> serializer = EntityDataSerializers.getSerializer(serializerId);
            if (serializer == null) throw new IllegalStateException("Unknown serializer type " + serializerId);
            return read(buf, id, serializer);
        }

        private static <T> DataValue<T> read(FriendlyByteBuf buf, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.m_6709_(buf));
        }

        /** write: id byte, serializer id (var-int), value. */
        public void m_252897_(FriendlyByteBuf buf) {
            int serializerId = EntityDataSerializers.getSerializedId(f_252511_);
            if (serializerId < 0) throw new IllegalStateException("Unknown serializer type " + f_252511_);
            buf.writeByte(f_252469_);
            buf.m_130130_(serializerId);
            f_252511_.m_6856_(buf, f_252525_);
        }
    }
}
