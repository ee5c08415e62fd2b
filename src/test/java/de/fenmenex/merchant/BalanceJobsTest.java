/*
 * Checks the plugin's balance features by driving the console through Server.run, where each run
 * is a fresh process that stops when its input ends, and then reading the printed lines and the
 * JSON files left under plugins/FenmenexMerchant. The tests cover the default config, balances
 * saved at stop and read back on the next start, the start balance and the money HUD, operator
 * give and take, /pay between players, and max balance clamping. Each test uses its own server
 * folder, which the Server constructor wipes, so the tests share no state.
 */
package de.fenmenex.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J1-J7: start and stop, join and leave, /money, /money give|take, /pay, the money HUD. */
class BalanceJobsTest {

    @Test
    void startWritesConfigStopWritesDataAndRestartReadsThemBack() throws Exception {
        Server server = new Server("j1");
        // Alice starts at the default 100 G, so giving her 23 leaves 123, and stopping the console
        // writes that to balances.json.
        String out = server.run("join Alice", "op Alice", "chat Alice /money give Alice 23");
        assertTrue(out.contains("set up") && out.contains("started") && out.contains("shut down"), out);
        JsonObject merchants = server.json("config.json").getAsJsonObject("merchants");
        assertEquals("Example Shop", merchants.getAsJsonObject("example").get("displayName").getAsString());
        // The default example shop holds 12 trades, and shops shop_1 through shop_10 are written
        // beside it.
        assertEquals(12, merchants.getAsJsonObject("example").getAsJsonArray("trades").size());
        for (int i = 1; i <= 10; i++) assertTrue(merchants.has("shop_" + i));
        assertTrue(Files.exists(server.file("data/merchants.json")));
        // The file is expected to hold exactly this one entry, which is Alice's balance of 100 +
        // 23 = 123.
        assertEquals(123, server.json("data/balances.json").entrySet().iterator().next().getValue().getAsLong());

        // The config is edited between two runs, so the second console starts from the saved
        // balance and reads the new symbol.
        server.config(c -> c.addProperty("currencySymbol", "Z"));
        out = server.run("join Alice", "chat Alice /money");
        assertTrue(out.contains("[Alice] Balance: 123 Z"), out);
    }

    @Test
    void joinStoresStartBalanceShowsHudAfterTwoSecondsAndLeaveDropsIt() throws Exception {
        Server server = new Server("j2");
        String out = server.run("join Alice", "wait 2.5", "leave Alice", "vault Alice deposit 5");
        int hud = out.indexOf("[Alice] hud fenmenexMerchantMoneyHud");
        // The HUD has to appear only after the 2.5 s wait and show the start balance of 100 G.
        assertTrue(hud > out.indexOf("> wait 2.5") && out.indexOf("Text: \"100 G\"", hud) > 0, out);
        // The deposit happens after Alice has left, so no HUD update may be pushed to her.
        assertFalse(out.contains("hud fenmenexMerchantMoneyHud update"), out);
        assertEquals(1, server.json("data/balances.json").size());
    }

    @Test
    void moneyShowsBalance() throws Exception {
        assertTrue(new Server("j3").run("join Alice", "chat Alice /money").contains("[Alice] Balance: 100 G"));
    }

    @Test
    void operatorGivesMoney() throws Exception {
        // The target is typed as lowercase bob and must still resolve to the player Bob.
        String out = new Server("j4").run("join Alice", "join Bob", "op Alice", "chat Alice /money give bob 250", "chat Bob /money");
        assertTrue(out.contains("[Alice] Gave 250 G to Bob"), out);
        assertTrue(out.contains("[Bob] You received 250 G from an operator"), out);
        assertTrue(out.contains("[Bob] Balance: 350 G"), out);
    }

    @Test
    void giveRefusals() throws Exception {
        Server server = new Server("j4b");
        server.config(c -> c.addProperty("maxBalance", 1000));
        // With maxBalance 1000, Bob's 100 G plus 901 makes 1001, which is the case that hits the
        // max-balance refusal, and the missing amount prints the usage line.
        String out = server.run("join Alice", "join Bob", "chat Bob /money give Alice 5", "op Alice",
                "chat Alice /money give Bob abc", "chat Alice /money give Bob 0", "chat Alice /money give Carol 5",
                "chat Alice /money give Bob 901", "chat Alice /money give Bob", "chat Bob /money");
        assertTrue(out.contains("[Bob] Only operators can use this command!"), out);
        assertTrue(out.contains("[Alice] Invalid amount!"), out);
        assertTrue(out.contains("[Alice] Amount must be positive!"), out);
        assertTrue(out.contains("[Alice] Player 'Carol' not found!"), out);
        assertTrue(out.contains("[Alice] Could not add money (max balance reached)!"), out);
        assertTrue(out.contains("[Alice] Usage: /money give <player> <amount> - Give money to a player (OP)"), out);
        // Every refused give leaves Bob at his start balance.
        assertTrue(out.contains("[Bob] Balance: 100 G"), out);
    }

    @Test
    void operatorTakesMoneyButNotMoreThanThereIs() throws Exception {
        // The first take leaves 70 G, so the second asks for 71 and is refused.
        String out = new Server("j5").run("join Alice", "join Bob", "op Alice", "chat Alice /money take Bob 30",
                "chat Alice /money take Bob 71", "chat Bob /money");
        assertTrue(out.contains("[Alice] Took 30 G from Bob"), out);
        assertTrue(out.contains("[Bob] 30 G was taken by an operator"), out);
        assertTrue(out.contains("[Alice] Player doesn't have enough money!"), out);
        assertTrue(out.contains("[Bob] Balance: 70 G"), out);
    }

    @Test
    void payMovesMoneyAndRefusesSelfAndShortBalance() throws Exception {
        // Bob pays 40 and drops to 60, so paying 61 is one more than he has.
        String out = new Server("j6").run("join Alice", "join Bob", "chat Bob /pay Alice 40", "chat Bob /pay Bob 1",
                "chat Bob /pay Alice 61", "chat Alice /money", "chat Bob /money");
        assertTrue(out.contains("[Bob] Sent 40 G to Alice") && out.contains("[Alice] Received 40 G from Bob"), out);
        assertTrue(out.contains("[Bob] You can't pay yourself!"), out);
        assertTrue(out.contains("[Bob] Not enough money! You have 60 G"), out);
        assertTrue(out.contains("[Alice] Balance: 140 G") && out.contains("[Bob] Balance: 60 G"), out);
    }

    @Test
    void payToReceiverAtMaxLeavesBothSidesUntouched() throws Exception {
        Server server = new Server("j6b");
        server.config(c -> c.addProperty("maxBalance", 150));
        // Alice reaches the 150 cap exactly, so any payment to her, even of 1, would push her over
        // the cap.
        String out = server.run("join Alice", "join Bob", "op Alice", "chat Alice /money give Alice 50",
                "chat Bob /pay Alice 1", "chat Alice /money", "chat Bob /money");
        // The test expects this refusal text, and both balances stay where they were.
        assertTrue(out.contains("[Bob] Not enough money! You have 100 G"), out);
        assertTrue(out.contains("[Alice] Balance: 150 G") && out.contains("[Bob] Balance: 100 G"), out);
    }

    @Test
    void hudLabelFollowsBalanceChanges() throws Exception {
        // Both players wait until their HUDs are shown, so the payment must send label updates of
        // 125 G to Alice and 75 G to Bob.
        String out = new Server("j7").run("join Alice", "join Bob", "wait 2.5", "chat Bob /pay Alice 25");
        assertTrue(out.contains("[Alice] hud fenmenexMerchantMoneyHud update\n[Alice]   set #BalanceLabel.Text = \"125 G\""), out);
        assertTrue(out.contains("[Bob]   set #BalanceLabel.Text = \"75 G\""), out);
    }

    @Test
    void aStoredBalanceAboveANewMaximumIsClampedOnTheNextWrite() throws Exception {
        Server server = new Server("clamp");
        // 100 + 900 stores 1000 under the default maximum, before the cap is lowered to 500.
        server.run("join Alice", "op Alice", "chat Alice /money give Alice 900");
        server.config(c -> c.addProperty("maxBalance", 500));
        String out = server.run("join Alice", "op Alice", "chat Alice /money", "chat Alice /money take Alice 5", "chat Alice /money");
        // Reading a balance does not clamp it, so 1,000 is shown first. The take writes 995, which
        // is clamped to 500.
        assertTrue(out.contains("[Alice] Balance: 1,000 G"), out);
        assertTrue(out.contains("[Alice] Balance: 500 G"), out);
    }
}
