package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.Message;

/** Stand-in for the Hytale server: an item's display data, kept in its metadata under "Display". */
public class ItemDisplayMetadata {
    public static final BuilderCodec<ItemDisplayMetadata> CODEC = BuilderCodec.builder(ItemDisplayMetadata.class, ItemDisplayMetadata::new)
            .append(new KeyedCodec<>("Description", Codec.STRING, true), (d, v) -> d.description = Message.raw(v),
                    d -> d.description.getRawText()).add()
            .build();
    public static final KeyedCodec<ItemDisplayMetadata> KEYED_CODEC = new KeyedCodec<>("Display", CODEC);

    private Message description;

    public Message getDescription() {
        return description;
    }
}
