package com.hypixel.hytale.codec;

/** Stand-in for the Hytale server: a codec bound to one key of a document; an optional key may be absent. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean optional;

    public KeyedCodec(String key, Codec<T> codec) {
        this(key, codec, false);
    }

    public KeyedCodec(String key, Codec<T> codec, boolean optional) {
        this.key = key;
        this.codec = codec;
        this.optional = optional;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    public boolean isOptional() {
        return optional;
    }
}
