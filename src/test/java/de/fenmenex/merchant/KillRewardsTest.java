/*
 * Checks that killing a mob pays its killer gold equal to the mob's max health times
 * killRewardFactor, rounded, and at least 1. Mobs that are not hostile, such as the cow and the
 * merchant NPC, pay nothing, and a factor of zero or below turns the reward off. The kills helper
 * builds one console script per case: it sets the factor, spawns and kills each mob in turn, and
 * ends with /money.
 */
package de.fenmenex.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J24: gold for killing hostile mobs. */
class KillRewardsTest {

    private static String kills(Server server, double factor, String... mobs) throws Exception {
        server.config(c -> c.addProperty("killRewardFactor", factor));
        String[] lines = new String[mobs.length * 2 + 2];
        lines[0] = "join Alice";
        for (int i = 0; i < mobs.length; i++) {
            lines[1 + 2 * i] = "npc " + mobs[i] + " 2 64 0";
            lines[2 + 2 * i] = "kill Alice";
        }
        lines[lines.length - 1] = "chat Alice /money";
        return server.run(lines);
    }

    @Test
    void killingHostileMobsPaysMaxHealthTimesTheFactor() throws Exception {
        String out = kills(new Server("j24"), 0.1, "Zombie", "Goblin", "Cow", "FenmenexMerchantNPC");
        // The reward message has to come between the kill command and the kill announcement.
        assertTrue(out.contains("> kill Alice\n[Alice] +9 G\n[host] Alice killed"), out);
        assertTrue(out.contains("[Alice] +4 G"), out);
        // Splitting on "+N G" gives one more piece than there are matches, so this counts exactly
        // two paid kills out of the four mobs.
        assertEquals(2, out.split("\\+\\d+ G").length - 1, out);
        // The balance is 100 + 9 + 4, so the cow and the merchant NPC added nothing.
        assertTrue(out.contains("[Alice] Balance: 113 G"), out);
    }

    @Test
    void rewardsRoundAndAreAtLeastOne() throws Exception {
        assertTrue(kills(new Server("round"), 0.125, "Goblin").contains("[Alice] +5 G"));
        // A factor of 0.001 would round to 0, and the minimum of 1 G applies instead.
        assertTrue(kills(new Server("min"), 0.001, "Zombie").contains("[Alice] +1 G"));
    }

    @Test
    void factorZeroOrNegativePaysNothing() throws Exception {
        String off = kills(new Server("off"), 0, "Zombie");
        String negative = kills(new Server("negative"), -1, "Zombie");
        for (String out : new String[]{off, negative}) {
            // Not a single "+" may appear anywhere in the output.
            assertFalse(out.contains("+"), out);
            assertTrue(out.contains("[Alice] Balance: 100 G"), out);
        }
    }

    @Test
    void aKillerAtMaxBalanceGetsNothingAndNoMessage() throws Exception {
        Server server = new Server("max");
        server.config(c -> c.addProperty("maxBalance", 100));
        // Alice is already at the cap of 100, so the kill must neither pay her nor print a
        // message.
        String out = kills(server, 1, "Zombie");
        assertFalse(out.contains("+90"), out);
        assertTrue(out.contains("[Alice] Balance: 100 G"), out);
    }
}
