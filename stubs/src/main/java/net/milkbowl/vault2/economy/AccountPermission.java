package net.milkbowl.vault2.economy;

/** Stand-in for VaultUnlocked: what a member of a shared account may do. */
public enum AccountPermission {
}
