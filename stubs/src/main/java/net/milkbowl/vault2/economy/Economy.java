package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Stand-in for VaultUnlocked: the economy provider interface that other plugins call. */
public interface Economy {
    boolean isEnabled();

    String getName();

    boolean hasSharedAccountSupport();

    boolean hasMultiCurrencySupport();

    int fractionalDigits(String pluginId);

    String format(BigDecimal amount);

    String format(String pluginId, BigDecimal amount);

    String format(BigDecimal amount, String currency);

    String format(String pluginId, BigDecimal amount, String currency);

    boolean hasCurrency(String pluginId);

    String getDefaultCurrency(String pluginId);

    String defaultCurrencyNamePlural(String pluginId);

    String defaultCurrencyNameSingular(String pluginId);

    Collection<String> currencies();

    boolean createAccount(UUID accountId, String name);

    boolean createAccount(UUID accountId, String name, boolean player);

    boolean createAccount(UUID accountId, String name, String worldName);

    boolean createAccount(UUID accountId, String name, String worldName, boolean player);

    Map<UUID, String> getUUIDNameMap();

    Optional<String> getAccountName(UUID accountId);

    boolean hasAccount(UUID accountId);

    boolean hasAccount(UUID accountId, String worldName);

    boolean renameAccount(UUID accountId, String newName);

    boolean renameAccount(String pluginId, UUID accountId, String newName);

    boolean deleteAccount(String pluginId, UUID accountId);

    boolean accountSupportsCurrency(String pluginId, UUID accountId, String currency);

    boolean accountSupportsCurrency(String pluginId, UUID accountId, String worldName, String currency);

    BigDecimal getBalance(String pluginId, UUID accountId);

    BigDecimal getBalance(String pluginId, UUID accountId, String world);

    BigDecimal getBalance(String pluginId, UUID accountId, String world, String currency);

    boolean has(String pluginId, UUID accountId, BigDecimal amount);

    boolean has(String pluginId, UUID accountId, String worldName, BigDecimal amount);

    boolean has(String pluginId, UUID accountId, String worldName, String currency, BigDecimal amount);

    EconomyResponse withdraw(String pluginId, UUID accountId, BigDecimal amount);

    EconomyResponse withdraw(String pluginId, UUID accountId, String worldName, BigDecimal amount);

    EconomyResponse withdraw(String pluginId, UUID accountId, String worldName, String currency, BigDecimal amount);

    EconomyResponse deposit(String pluginId, UUID accountId, BigDecimal amount);

    EconomyResponse deposit(String pluginId, UUID accountId, String worldName, BigDecimal amount);

    EconomyResponse deposit(String pluginId, UUID accountId, String worldName, String currency, BigDecimal amount);

    boolean createSharedAccount(String pluginId, UUID accountId, String name, UUID owner);

    boolean isAccountOwner(String pluginId, UUID accountId, UUID playerId);

    boolean setOwner(String pluginId, UUID accountId, UUID playerId);

    boolean isAccountMember(String pluginId, UUID accountId, UUID playerId);

    boolean addAccountMember(String pluginId, UUID accountId, UUID playerId);

    boolean addAccountMember(String pluginId, UUID accountId, UUID playerId, AccountPermission... initialPerms);

    boolean removeAccountMember(String pluginId, UUID accountId, UUID playerId);

    boolean hasAccountPermission(String pluginId, UUID accountId, UUID playerId, AccountPermission permission);

    boolean updateAccountPermission(String pluginId, UUID accountId, UUID playerId, AccountPermission permission, boolean value);
}
