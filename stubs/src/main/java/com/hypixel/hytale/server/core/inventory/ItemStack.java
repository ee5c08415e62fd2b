package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Stand-in for the Hytale server: an immutable stack of one item with optional BSON metadata and
 * durability. Stacks of the same id and metadata are stackable; an item with durability fills a
 * slot alone, others up to 100.
 */
public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final BsonDocument metadata;
    private final double durability;
    private final double maxDurability;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, null);
    }

    public ItemStack(String itemId, int quantity, BsonDocument metadata) {
        this(itemId, quantity, metadata, defaultMaxDurability(itemId), defaultMaxDurability(itemId));
    }

    private ItemStack(String itemId, int quantity, BsonDocument metadata, double durability, double maxDurability) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.metadata = metadata;
        this.durability = durability;
        this.maxDurability = maxDurability;
    }

    private static double defaultMaxDurability(String itemId) {
        Item item = Item.get(itemId);
        return item != null ? item.getMaxDurability() : 0;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public BsonDocument getMetadata() {
        return metadata;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public Item getItem() {
        return Item.get(itemId);
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }

    public int getMaxStack() {
        return maxDurability > 0 ? 1 : 100;
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, metadata, durability, maxDurability);
    }

    public ItemStack withDurability(double durability) {
        return new ItemStack(itemId, quantity, metadata, durability, maxDurability);
    }

    public ItemStack withMaxDurability(double maxDurability) {
        return new ItemStack(itemId, quantity, metadata, durability, maxDurability);
    }

    public boolean isStackableWith(ItemStack other) {
        return itemId.equals(other.itemId) && Objects.equals(metadata, other.metadata);
    }

    /** Decodes the metadata value under the codec's key, or null when there is none. */
    public <T> T getFromMetadataOrNull(KeyedCodec<T> codec) {
        BsonValue value = metadata == null ? null : metadata.get(codec.getKey());
        return value == null ? null : codec.getCodec().decode(value);
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity + (metadata != null ? " " + metadata.toJson() : "")
                + (maxDurability > 0 ? " durability " + durability + "/" + maxDurability : "");
    }
}
