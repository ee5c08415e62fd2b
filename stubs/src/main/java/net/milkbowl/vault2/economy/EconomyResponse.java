package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

/** Stand-in for VaultUnlocked: the answer to a deposit or withdrawal. */
public class EconomyResponse {
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    public final BigDecimal amount;
    public final BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return type + " amount=" + amount + " balance=" + balance + " message=" + errorMessage;
    }
}
