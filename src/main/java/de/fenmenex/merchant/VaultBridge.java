/*
 * Exposes the plugin's per-player balances to other plugins through the Vault Unlocked economy
 * service. register builds a FenmenexEconomyProvider, hands it to the service registry and keeps
 * it in a static field, so unregister can later remove that same instance. The provider reads and
 * writes the plugin's balances map and calls its getBalance, addBalance and removeBalance methods.
 * Each BigDecimal amount is turned into a whole long by dropping any fraction. World, currency and
 * plugin-id variants forward to the single-account methods, and shared-account operations all
 * report no support.
 */
package de.fenmenex.merchant;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.cfh.vault.VaultUnlocked;
import net.milkbowl.vault2.economy.AccountPermission;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

/**
 * Registers a Vault Unlocked {@link Economy} provider backed by the plugin's own balances.
 */
final class VaultBridge {

    private VaultBridge() {
    }

    /**
     * Holds the instance passed to the service registry so unregister removes exactly that object;
     * it is null before a successful register and after unregister.
     */
    private static Economy vaultEconomyProvider;

    static void register(FenmenexMerchant plugin) {
        try {
            FenmenexEconomyProvider vaultProvider = new FenmenexEconomyProvider(plugin);
            VaultUnlocked.services().economy(vaultProvider);
            // Assigned only after registration returns, so if the service call throws, the field
            // stays null and a later unregister does nothing.
            vaultEconomyProvider = vaultProvider;
        } catch (Exception ignored) {
            // Registration failures are silently ignored.
        }
    }

    /**
     * Unregisters only when a provider was stored, then clears the field so a second call does
     * nothing; exceptions are swallowed like in register.
     */
    static void unregister() {
        try {
            if (vaultEconomyProvider != null) {
                VaultUnlocked.services().unregister(vaultEconomyProvider);
                vaultEconomyProvider = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Vault/vault2's Economy for our single-currency, per-player balances. Plugin, world and
     * currency parameters are accepted but ignored.
     */
    public static class FenmenexEconomyProvider implements Economy {

        /**
         * Source of the config values and of the balances map that every account method reads or
         * changes.
         */
        private final FenmenexMerchant plugin;

        public FenmenexEconomyProvider(FenmenexMerchant plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public @Nonnull String getName() {
            return "FenmenexMerchant";
        }

        @Override
        public boolean hasSharedAccountSupport() {
            return false;
        }

        @Override
        public boolean hasMultiCurrencySupport() {
            return false;
        }

        @Override
        public int fractionalDigits(@Nonnull String pluginId) {
            // Zero fractional digits fits how every amount is handled here, since longValue drops
            // the fraction before use.
            return 0;
        }

        @Override
        public @Nonnull String format(@Nonnull BigDecimal amount) {
            // Truncates before formatting, so 1234.9 is formatted as 1234 and then followed by the
            // configured currency symbol.
            return FenmenexMerchant.formatBalance(amount.longValue()) + " " + plugin.config.currencySymbol;
        }

        @Override
        public @Nonnull String format(@Nonnull String pluginId, @Nonnull BigDecimal amount) {
            // The plugin id and currency arguments are ignored by every format overload, so all of
            // them produce the same text.
            return format(amount);
        }

        @Override
        public @Nonnull String format(@Nonnull BigDecimal amount, @Nonnull String currency) {
            return format(amount);
        }

        @Override
        public @Nonnull String format(@Nonnull String pluginId, @Nonnull BigDecimal amount, @Nonnull String currency) {
            return format(amount);
        }

        @Override
        public boolean hasCurrency(@Nonnull String pluginId) {
            return true;
        }

        @Override
        public @Nonnull String getDefaultCurrency(@Nonnull String pluginId) {
            // The configured currency name is returned as the default, the plural and the
            // singular, and as the only entry of currencies.
            return plugin.config.currencyName;
        }

        @Override
        public @Nonnull String defaultCurrencyNamePlural(@Nonnull String pluginId) {
            return plugin.config.currencyName;
        }

        @Override
        public @Nonnull String defaultCurrencyNameSingular(@Nonnull String pluginId) {
            return plugin.config.currencyName;
        }

        @Override
        public @Nonnull Collection<String> currencies() {
            return Collections.singletonList(plugin.config.currencyName);
        }

        @Override
        public boolean createAccount(@Nonnull UUID accountId, @Nonnull String name) {
            // Seeds the start balance only when the UUID has no entry yet, so an existing balance
            // is never overwritten; true is returned in both cases.
            if (!plugin.balances.containsKey(accountId)) {
                plugin.balances.put(accountId, plugin.config.startBalance);
            }
            return true;
        }

        @Override
        public boolean createAccount(@Nonnull UUID accountId, @Nonnull String name, boolean player) {
            // The player flag and world name are ignored, so every createAccount overload behaves
            // like the two-argument one.
            return createAccount(accountId, name);
        }

        @Override
        public boolean createAccount(@Nonnull UUID accountId, @Nonnull String name, @Nonnull String worldName) {
            return createAccount(accountId, name);
        }

        @Override
        public boolean createAccount(@Nonnull UUID accountId, @Nonnull String name, @Nonnull String worldName, boolean player) {
            return createAccount(accountId, name);
        }

        @Override
        public @Nonnull Map<UUID, String> getUUIDNameMap() {
            Map<UUID, String> result = new HashMap<>();
            // Covers only UUIDs that have a balance entry; each one is mapped to the username of
            // the matching online player, or to the UUID's string form when Universe finds no
            // player.
            for (UUID id : plugin.balances.keySet()) {
                PlayerRef ref = Universe.get().getPlayer(id);
                result.put(id, ref != null ? ref.getUsername() : id.toString());
            }
            return result;
        }

        @Override
        public @Nonnull Optional<String> getAccountName(@Nonnull UUID accountId) {
            PlayerRef ref = Universe.get().getPlayer(accountId);
            // Empty whenever Universe has no player for the UUID, even if a balance entry exists.
            return ref != null ? Optional.of(ref.getUsername()) : Optional.empty();
        }

        @Override
        public boolean hasAccount(@Nonnull UUID accountId) {
            // Reports an account for any UUID, whether or not the balances map holds an entry for
            // it.
            return true;
        }

        @Override
        public boolean hasAccount(@Nonnull UUID accountId, @Nonnull String worldName) {
            return true;
        }

        @Override
        public boolean renameAccount(@Nonnull UUID accountId, @Nonnull String newName) {
            // Renaming is not supported; names come from the online player's username instead.
            return false;
        }

        @Override
        public boolean renameAccount(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String newName) {
            return false;
        }

        @Override
        public boolean deleteAccount(@Nonnull String pluginId, @Nonnull UUID accountId) {
            // Returns true even when the UUID had no entry to remove.
            plugin.balances.remove(accountId);
            return true;
        }

        @Override
        public boolean accountSupportsCurrency(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String currency) {
            return true;
        }

        @Override
        public boolean accountSupportsCurrency(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String worldName, @Nonnull String currency) {
            return true;
        }

        @Override
        public @Nonnull BigDecimal getBalance(@Nonnull String pluginId, @Nonnull UUID accountId) {
            // Wraps the plugin's long balance, so the result never has a fractional part.
            return BigDecimal.valueOf(plugin.getBalance(accountId));
        }

        @Override
        public @Nonnull BigDecimal getBalance(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String world) {
            return getBalance(pluginId, accountId);
        }

        @Override
        public @Nonnull BigDecimal getBalance(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String world, @Nonnull String currency) {
            return getBalance(pluginId, accountId);
        }

        @Override
        public boolean has(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull BigDecimal amount) {
            // Compares against the truncated amount, so a request for 10.7 passes with a balance
            // of exactly 10.
            return plugin.getBalance(accountId) >= amount.longValue();
        }

        @Override
        public boolean has(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String worldName, @Nonnull BigDecimal amount) {
            return has(pluginId, accountId, amount);
        }

        @Override
        public boolean has(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String worldName, @Nonnull String currency, @Nonnull BigDecimal amount) {
            return has(pluginId, accountId, amount);
        }

        @Override
        public @Nonnull EconomyResponse withdraw(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull BigDecimal amount) {
            // Drops the fraction first, so 0.5 becomes 0 and is refused by the positive-amount
            // check below.
            long value = amount.longValue();
            if (value <= 0) {
                return new EconomyResponse(amount, getBalance(pluginId, accountId), EconomyResponse.ResponseType.FAILURE, "Amount must be positive");
            }
            // The plugin's removeBalance decides whether the withdrawal is allowed; a false result
            // is reported as insufficient funds.
            if (!plugin.removeBalance(accountId, value)) {
                return new EconomyResponse(amount, getBalance(pluginId, accountId), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            }
            // The response carries the caller's original amount and the balance read after the
            // change.
            return new EconomyResponse(amount, getBalance(pluginId, accountId), EconomyResponse.ResponseType.SUCCESS, "");
        }

        @Override
        public @Nonnull EconomyResponse withdraw(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String worldName, @Nonnull BigDecimal amount) {
            return withdraw(pluginId, accountId, amount);
        }

        @Override
        public @Nonnull EconomyResponse withdraw(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String worldName, @Nonnull String currency, @Nonnull BigDecimal amount) {
            return withdraw(pluginId, accountId, amount);
        }

        @Override
        public @Nonnull EconomyResponse deposit(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull BigDecimal amount) {
            // Uses the same truncation and positive-amount rule as withdraw, so 2.9 deposits 2.
            long value = amount.longValue();
            if (value <= 0) {
                return new EconomyResponse(amount, getBalance(pluginId, accountId), EconomyResponse.ResponseType.FAILURE, "Amount must be positive");
            }
            // A false result from the plugin's addBalance is reported as the maximum balance being
            // exceeded.
            if (!plugin.addBalance(accountId, value)) {
                return new EconomyResponse(amount, getBalance(pluginId, accountId), EconomyResponse.ResponseType.FAILURE, "Max balance exceeded");
            }
            return new EconomyResponse(amount, getBalance(pluginId, accountId), EconomyResponse.ResponseType.SUCCESS, "");
        }

        @Override
        public @Nonnull EconomyResponse deposit(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String worldName, @Nonnull BigDecimal amount) {
            return deposit(pluginId, accountId, amount);
        }

        @Override
        public @Nonnull EconomyResponse deposit(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String worldName, @Nonnull String currency, @Nonnull BigDecimal amount) {
            return deposit(pluginId, accountId, amount);
        }

        @Override
        public boolean createSharedAccount(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull String name, @Nonnull UUID owner) {
            // Shared accounts are unsupported, matching hasSharedAccountSupport; this and every
            // owner, member and permission method below return false.
            return false;
        }

        @Override
        public boolean isAccountOwner(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId) {
            return false;
        }

        @Override
        public boolean setOwner(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId) {
            return false;
        }

        @Override
        public boolean isAccountMember(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId) {
            return false;
        }

        @Override
        public boolean addAccountMember(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId) {
            return false;
        }

        @Override
        public boolean addAccountMember(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId, @Nonnull AccountPermission... initialPerms) {
            return false;
        }

        @Override
        public boolean removeAccountMember(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId) {
            return false;
        }

        @Override
        public boolean hasAccountPermission(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId, @Nonnull AccountPermission permission) {
            return false;
        }

        @Override
        public boolean updateAccountPermission(@Nonnull String pluginId, @Nonnull UUID accountId, @Nonnull UUID playerId, @Nonnull AccountPermission permission, boolean value) {
            return false;
        }
    }
}
