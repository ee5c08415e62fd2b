/*
 * Checks two features. The first is paid commands: a configured command is held back with a cost
 * prompt and runs only after /confirm within paidCommandTimeout seconds, with the balance checked
 * both at the request and at the confirm. The second is the economy provider reached through the
 * console's vault lines, which must read and change the same balances the plugin saves. The paid
 * helper writes the paidCommands table and a one-second timeout into config.json before any run.
 */
package de.fenmenex.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** J23 paid commands with /confirm, J25 the VaultUnlocked economy provider. */
class PaidCommandsAndVaultTest {

    private static Server paid(String name, String paidCommands) throws Exception {
        Server server = new Server(name);
        server.config(c -> {
            c.add("paidCommands", JsonParser.parseString(paidCommands));
            // A one-second timeout lets a wait of 1.2 s expire a confirmation.
            c.addProperty("paidCommandTimeout", 1);
        });
        return server;
    }

    @Test
    void aPaidCommandShowsItsCostAndRunsAfterConfirm() throws Exception {
        String out = paid("j23", "{\"shop\": {\"cost\": 10, \"description\": \"Open a shop\"}}")
                .run("join Bob", "chat Bob /shop example", "chat Bob /confirm", "chat Bob /confirm", "chat Bob /money");
        // The cost prompt uses the configured description and the one-second timeout.
        assertTrue(out.contains("[Bob] Open a shop costs 10 G. Type /confirm within 1s to proceed.\n> chat Bob /confirm"), out);
        assertTrue(out.contains("[Bob] Paid 10 G.\n[Bob] page MerchantShopPage opened"), out);
        assertTrue(out.contains("[Bob] Nothing to confirm!"), out);
        // Only the first confirm charges, so 100 - 10 = 90.
        assertTrue(out.contains("[Bob] Balance: 90 G"), out);
    }

    @Test
    void confirmationsExpireAndTheBalanceIsCheckedAtRequestAndAtConfirm() throws Exception {
        // The first /money prompt expires after 1.2 s. The second is requested while Bob has 100
        // G, then paying 50 leaves him 50, below the cost of 60 when he confirms.
        String out = paid("j23b", "{\"money\": {\"cost\": 60}}").run("join Bob", "join Alice",
                "chat Bob /money", "wait 1.2", "chat Bob /confirm",
                "chat Bob /money", "chat Bob /pay Alice 50", "chat Bob /confirm",
                "chat Bob /money");
        assertTrue(out.contains("[Bob] Confirmation expired! Run the command again."), out);
        assertTrue(out.contains("[Bob] Not enough Gold!"), out);
        assertTrue(out.contains("[Bob] This command costs 60 G but you only have 50 G!"), out);
        // /money never gets to run, so no balance line is printed.
        assertFalse(out.contains("Balance:"), out);
    }

    @Test
    void prefixesMatchWholeWordsInConfigOrderAndOperatorsAreExempt() throws Exception {
        Server server = paid("j23c", "{\"gp\": {\"cost\": 5}, \"gp claim\": {\"cost\": 50}, \"money\": {\"cost\": 1}}");
        // Alice is an operator and exemption is on by default, so nothing prompts, and /gp claim
        // and /gpx go on as unknown commands.
        String out = server.run("join Alice", "op Alice", "chat Alice /money", "chat Alice /gp claim 3", "chat Alice /gpx");
        assertTrue(out.contains("[Alice] Balance: 100 G"), out);
        assertTrue(out.contains("[Alice] Unknown command: /gp claim 3"), out);
        assertTrue(out.contains("[Alice] Unknown command: /gpx"), out);
        server.config(c -> c.addProperty("paidCommandOpExempt", false));
        // With exemption off, the uppercase /GP Claim 3 matches the first prefix in config order,
        // gp at 5 G, not the 50 G gp claim entry. /gpx does not match gp, because the prefix must
        // end at a word boundary.
        out = server.run("join Alice", "op Alice", "chat Alice /GP Claim 3", "chat Alice /gpx", "chat Alice /money");
        // With no description set, the prompt names the command text as typed.
        assertTrue(out.contains("[Alice] GP Claim 3 costs 5 G."), out);
        assertTrue(out.contains("[Alice] Unknown command: /gpx"), out);
        assertTrue(out.contains("[Alice] money costs 1 G."), out);
    }

    @Test
    void vaultProviderAnswersFromThePluginsBalances() throws Exception {
        Server server = new Server("j25");
        server.config(c -> c.addProperty("maxBalance", 200));
        // The wait lets the HUD appear, so the deposit's label update can be checked.
        String out = server.run("join Bob", "wait 2.5", "vault Bob balance", "vault Bob has 100", "vault Bob has 100.5",
                "vault Bob deposit 12.75", "vault Bob withdraw 0.7", "vault Bob withdraw 113", "vault Bob deposit 100",
                "vault Bob format 1234567.9", "chat Bob /money");
        assertTrue(out.contains("[vault] FenmenexMerchant balance Bob: 100"), out);
        assertTrue(out.contains("[vault] FenmenexMerchant has Bob: true\n> vault Bob has 100.5\n[vault] FenmenexMerchant has Bob: true"), out);
        // Deposits move only whole gold: 12.75 adds 12, so 100 becomes 112.
        assertTrue(out.contains("[Bob]   set #BalanceLabel.Text = \"112 G\"\n[vault] FenmenexMerchant deposit Bob: SUCCESS amount=12.75 balance=112"), out);
        // A withdrawal of 0.7 counts as zero whole gold and is refused as not positive.
        assertTrue(out.contains("withdraw Bob: FAILURE amount=0.7 balance=112 message=Amount must be positive"), out);
        assertTrue(out.contains("withdraw Bob: FAILURE amount=113 balance=112 message=Insufficient funds"), out);
        // 112 + 100 = 212 would pass the cap of 200.
        assertTrue(out.contains("deposit Bob: FAILURE amount=100 balance=112 message=Max balance exceeded"), out);
        // The amount is formatted with grouping and its fraction dropped, 1234567.9 becoming
        // 1,234,567.
        assertTrue(out.contains("format Bob: 1,234,567 G"), out);
        assertTrue(out.contains("[Bob] Balance: 112 G"), out);
        assertEquals(112, server.json("data/balances.json").entrySet().iterator().next().getValue().getAsLong());
    }
}
