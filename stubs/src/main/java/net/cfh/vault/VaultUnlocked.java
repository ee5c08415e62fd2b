package net.cfh.vault;

import java.util.Optional;

import net.milkbowl.vault2.economy.Economy;

/** Stand-in for VaultUnlocked: its service registry, which keeps the registered Economy provider. */
public final class VaultUnlocked {
    private static final Services SERVICES = new Services();

    private VaultUnlocked() {
    }

    public static Services services() {
        return SERVICES;
    }

    public static class Services {
        private volatile Economy economy;

        public void economy(Economy provider) {
            economy = provider;
        }

        public void unregister(Economy provider) {
            if (economy == provider) economy = null;
        }

        /** The provider other plugins get, if one is registered. */
        public Optional<Economy> economyProvider() {
            return Optional.ofNullable(economy);
        }
    }
}
