package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Hytale server: permissions per player; an operator holds "*". */
public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return granted.getOrDefault(uuid, Set.of()).contains(permission);
    }

    public void addPermission(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }
}
