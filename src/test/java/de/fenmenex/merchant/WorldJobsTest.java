/*
 * These tests drive a scripted server: each `run` feeds console lines (join, tp, chat, npc,
 * interact, entities, wait) and returns everything printed, including an echo "> line" before each
 * line's output. Assertions then search that text. `config` edits the JSON config between runs. A
 * later `run` on the same `Server` sees what earlier runs stored, which the restart test relies
 * on.
 */
package de.fenmenex.merchant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** J21, J22: talking to merchants, and merchants staying in the world. */
class WorldJobsTest {

    /** What the console printed after the last time it read that line. */
    private static String after(String out, String line) {
        // Uses the last echo of the line, so a line run more than once yields only the output of
        // its final use. The result begins at that echo and runs to the end of the output. If the
        // line was never run, `lastIndexOf` gives -1 and `substring` throws
        // `StringIndexOutOfBoundsException`.
        return out.substring(out.lastIndexOf("> " + line + "\n"));
    }

    @Test
    void talkingToAMerchantOpensItsOwnShop() throws Exception {
        // Alice must be op before the spawn command, then she interacts with the merchant spawned
        // at her own position.
        String out = new Server("j21").run("join Alice", "op Alice", "chat Alice /merchant spawn shop_1", "interact Alice");
        assertTrue(out.contains("[Alice] page MerchantShopPage opened"), out);
        // The page title joins the shop's display name and a gold amount, separated by two spaces
        // on each side of the bar.
        assertTrue(out.contains("set #ShopTitle.Text = \"Shop 1  |  100 G\""), out);
        assertTrue(out.contains("[host] action Open a FenmenexMerchant shop -> true"), out);
    }

    @Test
    void anUntrackedMerchantOpensTheGeneralShopWhenThereIsOne() throws Exception {
        Server server = new Server("j21b");
        // An NPC of the merchant type made straight from the console was not spawned by
        // `/merchant`. With no "general" merchant in the config, the open action reports false.
        String out = server.run("join Alice", "npc FenmenexMerchantNPC 2 64 0", "interact Alice");
        assertTrue(out.contains("[host] action Open a FenmenexMerchant shop -> false"), out);
        // Adds `merchants.general` with only a display name. The same unchanged script then opens
        // that shop for the untracked merchant.
        server.config(c -> {
            JsonObject general = new JsonObject();
            general.addProperty("displayName", "General Store");
            c.getAsJsonObject("merchants").add("general", general);
        });
        out = server.run("join Alice", "npc FenmenexMerchantNPC 2 64 0", "interact Alice");
        assertTrue(out.contains("set #ShopTitle.Text = \"General Store  |  100 G\""), out);
    }

    @Test
    void merchantsComeBackWithTheirChunkAndCopiesOnTheirCellAreRemoved() throws Exception {
        // Trace: the example merchant is spawned at 10,64,10. Going to 2000,2000 leaves 0 NPCs,
        // and coming back brings it again. Two raw NPCs are added: one at 10.5,80,10.2, which
        // shares floored x and z 10,10 with the merchant, and one at 12,64,12 in its own cell.
        // After leaving and returning, only the first is gone.
        String out = new Server("j22").run("join Alice 10 64 10", "op Alice", "chat Alice /merchant spawn example",
                "tp Alice 2000 64 2000", "entities", "tp Alice 10 64 12", "entities",
                "npc FenmenexMerchantNPC 10.5 80 10.2", "npc FenmenexMerchantNPC 12 64 12",
                "tp Alice 2000 64 2000", "tp Alice 11 64 11", "entities", "wait 1.5", "entities");
        assertTrue(out.contains("[host] Alice is at 2000.0 64.0 2000.0\n> entities\n[host] 0 NPC(s)"), out);
        assertTrue(out.contains("> tp Alice 10 64 12\n[host] Alice is at 10.0 64.0 12.0\n> entities\n[host] entity "), out);
        String back = after(out, "tp Alice 11 64 11");
        assertTrue(back.contains("appearance=Kweebec_Sapling_Treesinger at 10.0 64.0 10.0"), out);
        assertTrue(back.contains("FenmenexMerchantNPC appearance=Kweebec_Elder at 12.0 64.0 12.0"), out);
        // The copy stood 16 blocks higher yet was still removed, so a cell here ignores height.
        assertFalse(back.contains("at 10.5 80.0 10.2"), out);
        // After a 1.5 s wait the count is still 2: the merchant and the NPC at 12,64,12.
        assertTrue(after(out, "wait 1.5").contains("[host] 2 NPC(s)"), out);
    }

    @Test
    void chunkAndCellOfNegativeCoordinatesRoundDown() throws Exception {
        // Floor puts the merchant at -0.5 and the copy at -0.2,-0.9 in cell -1,-1, and the NPC at
        // 0.5,0.5 in cell 0,0. Truncating toward zero would put all three in cell 0,0, and the NPC
        // at 0.5 would be removed as a copy too.
        String out = new Server("cells").run("join Alice -0.5 64 -0.5", "op Alice", "chat Alice /merchant spawn example",
                "npc FenmenexMerchantNPC -0.2 70 -0.9", "npc FenmenexMerchantNPC 0.5 64 0.5", "tp Alice 2000 64 2000",
                "tp Alice -1 64 -1", "entities");
        String back = after(out, "entities");
        assertTrue(back.contains("appearance=Kweebec_Sapling_Treesinger at -0.5 64.0 -0.5"), out);
        assertTrue(back.contains("appearance=Kweebec_Elder at 0.5 64.0 0.5"), out);
        assertFalse(back.contains("at -0.2 70.0 -0.9"), out);
    }

    @Test
    void afterARestartTheKeeperSpawnsStoredMerchantsNearAPlayerUnlessTheirShopIsGone() throws Exception {
        Server server = new Server("j22b");
        // The first run stores two merchants: example at -20,64,-20 and shop_1 120 blocks away
        // along z at -20,64,100.
        server.run("join Alice -20 64 -20", "op Alice", "chat Alice /merchant spawn example", "tp Alice -20 64 100",
                "chat Alice /merchant spawn shop_1");
        // Right after the join, no merchant stands yet. After 2.5 s only example, 2 blocks from
        // Alice, is brought back; shop_1 stays away.
        String out = server.run("join Alice -20 64 -18", "entities", "wait 2.5", "entities");
        assertTrue(out.contains("> entities\n[host] 0 NPC(s)"), out);
        assertTrue(out.contains("FenmenexMerchantNPC appearance=Kweebec_Sapling_Treesinger at -20.0 64.0 -20.0"), out);
        assertTrue(after(out, "entities").contains("[host] 1 NPC(s)"), out);

        // With example's shop removed from the config, the keeper spawns nothing for it.
        server.config(c -> c.getAsJsonObject("merchants").remove("example"));
        out = server.run("join Alice -20 64 -18", "wait 2.5", "entities");
        assertTrue(out.contains("[host] 0 NPC(s)"), out);
    }

    @Test
    void theKeeperRangeCountsHeight() throws Exception {
        Server server = new Server("keep");
        server.config(c -> { });
        server.merchantAt("example", 0, 64, 0);
        // The stored merchant is at height 64. From 129 (65 blocks above) nothing spawns; from 127
        // (63 above) it does.
        String out = server.run("join Alice 0 129 0", "wait 2.5", "entities", "tp Alice 0 127 0", "wait 2.5", "entities");
        // Cuts the output at the teleport so only the first `entities` result is checked.
        assertTrue(out.substring(0, out.indexOf("> tp Alice")).contains("[host] 0 NPC(s)"), out);
        assertTrue(after(out, "entities").contains("[host] 1 NPC(s)"), out);
    }

    @Test
    void appearancesAreSetAgainAfterAJoin() throws Exception {
        Server server = new Server("j22c");
        // The shop's appearance changes in config.json while its merchant stands; /merchant reload reads it
        String out = server.run(new String[]{"join Alice", "op Alice", "chat Alice /merchant spawn shop_1"}, "Spawned Shop 1!",
                c -> c.getAsJsonObject("merchants").getAsJsonObject("shop_1").addProperty("appearance", "Cow"),
                "wait 4", "chat Alice /merchant reload", "entities", "join Bob", "wait 3.5", "entities");
        // Reloading alone leaves the standing merchant with its old appearance.
        assertTrue(after(out, "chat Alice /merchant reload").contains("appearance=Kweebec_Sapling at 0.0 64.0 0.0"), out);
        // After Bob joins and 3.5 s pass, the merchant shows the appearance read from the edited
        // config.
        assertTrue(after(out, "wait 3.5").contains("appearance=Cow at 0.0 64.0 0.0"), out);
    }
}
