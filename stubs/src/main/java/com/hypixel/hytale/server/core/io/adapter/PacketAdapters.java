package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Hytale server: the inbound packet filters, asked in registration order. */
public final class PacketAdapters {
    private static final List<PacketFilter> INBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {
    }

    public static void registerInbound(PacketFilter filter) {
        INBOUND.add(filter);
    }

    public static void deregisterInbound(PacketFilter filter) {
        INBOUND.remove(filter);
    }

    /** True when a filter dropped the packet. */
    public static boolean filterInbound(PacketHandler handler, Packet packet) {
        for (PacketFilter filter : INBOUND) {
            if (filter.test(handler, packet)) return true;
        }
        return false;
    }
}
