package com.hypixel.hytale.codec;

import org.bson.BsonValue;

/** Stand-in for the Hytale server's codec API: turns a BSON value into a Java value. */
public interface Codec<T> {
    Codec<String> STRING = value -> value.asString().getValue();

    T decode(BsonValue value);
}
