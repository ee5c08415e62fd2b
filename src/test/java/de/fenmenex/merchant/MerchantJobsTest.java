/*
 * Checks /merchant and its sub-commands by running console scripts and then reading config.json
 * and data/merchants.json. The scripts create a shop through the skin page, add and remove trades
 * taken from the held item, spawn and delete merchant NPCs, delete whole shops, list shops, and
 * reload the config. Shops live in config.json and are saved when the console stops, while spawned
 * merchants live in merchants.json. The tests check that each command changes the right file. The
 * trades helper reads a shop's trade array after a run has finished.
 */
package de.fenmenex.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J12-J20: /merchant and its sub-commands, with the skin page. */
class MerchantJobsTest {
    /**
     * Item metadata that gives a pickaxe a description. It is used to tell an exact item apart
     * from a plain item with the same id.
     */
    private static final String SHARP = "{\"Display\": {\"Description\": \"Sharp\"}}";

    private static JsonArray trades(Server server, String shop) throws Exception {
        return server.json("config.json").getAsJsonObject("merchants").getAsJsonObject(shop).getAsJsonArray("trades");
    }

    @Test
    void merchantPrintsItsHelp() throws Exception {
        String out = new Server("j12").run("join Alice", "chat Alice /merchant");
        assertTrue(out.contains("[Alice] === FenmenexMerchant ===\n[Alice] /merchant create <name> [filter] - Create shop + pick skin"), out);
        assertTrue(out.contains("[Alice] /merchant reload - Reload config"), out);
    }

    @Test
    void createListsFilteredSkinsAndPickingOneSavesTheShopAndSpawnsItsMerchant() throws Exception {
        Server server = new Server("j13");
        // Alice issues create at 5 64 7 and then teleports before she picks a skin. The search
        // narrows the page to the elder skin, which she picks from slot 0.
        String out = server.run("join Alice 5 64 7", "op Alice", "chat Alice /merchant create Bakery:kweebec", "tp Alice 9 64 7",
                "ui Alice #SearchInput = ELDER", "ui Alice #TradeGrid[0] #TradeButton", "entities", "chat Alice /merchant create bakery");
        // This part runs from the first opening of the page up to the teleport. The kweebec filter
        // must keep the kweebec skins and drop template and non-kweebec entries.
        String first = out.substring(out.indexOf("SkinSelectPage opened"), out.indexOf("> tp Alice"));
        assertTrue(first.contains("{Skin=Kweebec_Sapling_Treesinger}") && first.contains("{Skin=Kweebec_Elder}"), out);
        assertFalse(first.contains("Template_Kweebec") || first.contains("Cow"), out);
        String searched = out.substring(out.indexOf("SkinSelectPage rebuilt"), out.indexOf("Created shop"));
        assertTrue(searched.contains("bind Activating #TradeGrid[0] #TradeButton {Skin=Kweebec_Elder}"), out);
        assertFalse(searched.contains("#TradeGrid[1]"), out);
        assertTrue(out.contains("[Alice] Created shop 'bakery' with skin Kweebec_Elder!\n[Alice] Now add items: hold item + /merchant add bakery buy <price>\n[Alice] page SkinSelectPage closed"), out);
        // The merchant spawns where create was issued, at 5 64 7, and not at 9 64 7 where Alice
        // stood when she picked the skin.
        assertTrue(out.contains("FenmenexMerchantNPC appearance=Kweebec_Elder at 5.0 64.0 7.0"), out);
        assertTrue(out.contains("[Alice] Shop 'bakery' already exists! Use /merchant spawn bakery"), out);
        // The shop key is lowercased to bakery, while the display name keeps the case it was typed
        // in.
        assertEquals("Bakery", server.json("config.json").getAsJsonObject("merchants").getAsJsonObject("bakery").get("displayName").getAsString());
    }

    @Test
    void addPutsTheItemInHandIntoTheShopOrUpdatesItsPrice() throws Exception {
        Server server = new Server("j14");
        // Three adds of the same held bread: a buy, then a sell, then a new buy price. All three
        // must land in one trade.
        String out = server.run("join Alice", "op Alice", "give Alice Food_Bread 3", "chat Alice /merchant add shop_1 buy 12",
                "chat Alice /merchant add shop_1 sell 4", "chat Alice /merchant add shop_1 buy 14");
        assertTrue(out.contains("[Alice] Added Food Bread to shop_1 (buy: 12G)"), out);
        assertTrue(out.contains("[Alice] Updated Food Bread in shop_1: sell price = 4G"), out);
        JsonArray trades = trades(server, "shop_1");
        assertEquals(1, trades.size());
        // The second buy price replaces the first, and the sell price set in between is kept.
        assertEquals(14, trades.get(0).getAsJsonObject().get("buyPrice").getAsLong());
        assertEquals(4, trades.get(0).getAsJsonObject().get("sellPrice").getAsLong());
    }

    @Test
    void addKeepsMetadataAndAChangedMaxDurabilityAndUpdatesOnlyAnExactMatch() throws Exception {
        Server server = new Server("j14b");
        // Adds a pickaxe trade with maxDurability 400 to shop_2, which has no default trades, so
        // it shows up as card 0.
        server.config(c -> c.getAsJsonObject("merchants").getAsJsonObject("shop_2").getAsJsonArray("trades")
                .add(com.google.gson.JsonParser.parseString("{\"itemId\": \"Tool_Pickaxe_Iron\", \"buyPrice\": 5, \"maxDurability\": 400}")));
        // Buying that card gives Alice a pickaxe with the changed durability, which she adds to
        // shop_1. Then a sharp pickaxe in hotbar slot 1 and a plain one in slot 2 are added in
        // turn. The final buy price has to update only the plain pickaxe's trade.
        server.run("join Alice", "op Alice", "chat Alice /shop shop_2", "ui Alice #TradeGrid[0] #TradeButton",
                "chat Alice /merchant add shop_1 sell 50", "give Alice Tool_Pickaxe_Iron 1 " + SHARP, "hold Alice 1",
                "chat Alice /merchant add shop_1 sell 70", "give Alice Tool_Pickaxe_Iron 1", "hold Alice 2",
                "chat Alice /merchant add shop_1 sell 30", "chat Alice /merchant add shop_1 buy 90");
        JsonArray trades = trades(server, "shop_1");
        assertEquals(3, trades.size(), trades.toString());
        JsonObject durable = trades.get(0).getAsJsonObject();
        JsonObject sharp = trades.get(1).getAsJsonObject();
        JsonObject plain = trades.get(2).getAsJsonObject();
        assertEquals(400, durable.get("maxDurability").getAsDouble());
        assertEquals(50, durable.get("sellPrice").getAsLong());
        assertEquals("Sharp", sharp.getAsJsonObject("metadata").getAsJsonObject("Display").get("Description").getAsString());
        assertEquals(70, sharp.get("sellPrice").getAsLong());
        assertEquals(30, plain.get("sellPrice").getAsLong());
        assertEquals(90, plain.get("buyPrice").getAsLong());
        // A plain item must not take metadata or durability from the other two pickaxe trades.
        assertFalse(plain.has("metadata") || plain.has("maxDurability"));
    }

    @Test
    void addRefusals() throws Exception {
        // The first add comes before op, so it is refused for permission. The other refusals come
        // after op, in the order of the list below. Alice holds no item, so the well-formed add
        // hits the empty-hand check.
        String out = new Server("j14c").run("join Alice", "chat Alice /merchant add shop_1 buy 5", "op Alice",
                "chat Alice /merchant add shop_1 buy abc", "chat Alice /merchant add shop_1 buy 0",
                "chat Alice /merchant add shop_1 trade 5", "chat Alice /merchant add nope buy 5",
                "chat Alice /merchant add shop_1 buy 5", "chat Alice /merchant add shop_1 buy");
        for (String refusal : new String[]{"Only operators can use this command!", "Invalid price!", "Price must be positive!",
                "Mode must be 'buy' or 'sell'!", "Shop 'nope' not found!", "You must hold an item in your hand!",
                "Usage: /merchant add <shop> <mode> <price> - Add item in hand to a shop"}) {
            assertTrue(out.contains("[Alice] " + refusal), refusal + "\n" + out);
        }
    }

    @Test
    void removeTakesTheExactTradeElseEveryTradeOfThatItem() throws Exception {
        Server server = new Server("j15");
        // Alice holds the sharp pickaxe. The example shop has only a plain pickaxe trade, so the
        // remove there falls back to every trade of that item id. In shop_1 the exact sharp trade
        // is removed, and a second remove finds nothing.
        String out = server.run("join Alice", "op Alice", "give Alice Tool_Pickaxe_Iron 1 " + SHARP,
                "chat Alice /merchant add shop_1 sell 70", "chat Alice /merchant remove example", "chat Alice /merchant remove shop_1",
                "chat Alice /merchant remove shop_1", "chat Alice /merchant remove nope");
        assertTrue(out.contains("[Alice] Removed Tool Pickaxe Iron from example"), out);
        assertTrue(out.contains("[Alice] Removed Tool Pickaxe Iron from shop_1"), out);
        assertTrue(out.contains("[Alice] Item not found in shop shop_1!"), out);
        assertTrue(out.contains("[Alice] Shop 'nope' not found!"), out);
        // The example shop's 12 default trades drop to 11.
        assertEquals(11, trades(server, "example").size());
        assertEquals(0, trades(server, "shop_1").size());
    }

    @Test
    void deleteRemovesTheNearestMerchantButKeepsTheShop() throws Exception {
        Server server = new Server("j16");
        // The NPC is spawned where Alice joined, at 0 64 0. At 11 blocks away the delete is
        // refused, and at 9 blocks it removes the NPC.
        String out = server.run("join Alice", "op Alice", "chat Alice /merchant spawn shop_3", "tp Alice 11 64 0",
                "chat Alice /merchant delete", "entities", "tp Alice 9 64 0", "chat Alice /merchant delete", "entities");
        assertTrue(out.contains("[Alice] No merchant within 10 blocks!") && out.contains("[host] 1 NPC(s)"), out);
        assertTrue(out.contains("[Alice] Deleted merchant NPC (shop_3)") && out.contains("[host] 0 NPC(s)"), out);
        assertTrue(server.json("config.json").getAsJsonObject("merchants").has("shop_3"));
        // Deleting the merchant clears merchants.json to an empty array, but the shop stays in
        // config.json.
        assertEquals("[]", Files.readString(server.file("data/merchants.json")).trim());
    }

    @Test
    void deleteShopRemovesTheShopAndAllItsMerchants() throws Exception {
        Server server = new Server("j17");
        // Two shop_4 merchants stand at the origin and at 3 64 0, next to one shop_5 merchant. The
        // uppercase key SHOP_4 must still match, and a second deleteshop has nothing left to
        // match.
        String out = server.run("join Alice", "op Alice", "chat Alice /merchant spawn shop_4", "tp Alice 3 64 0",
                "chat Alice /merchant spawn shop_4", "chat Alice /merchant spawn shop_5", "chat Alice /merchant deleteshop SHOP_4",
                "entities", "chat Alice /merchant deleteshop shop_4");
        assertTrue(out.contains("[Alice] Deleted shop 'shop_4' and 2 merchant NPC(s)"), out);
        // Only the shop_5 merchant remains.
        assertTrue(out.contains("[host] 1 NPC(s)"), out);
        assertTrue(out.contains("[Alice] Shop 'shop_4' not found! See /merchant list"), out);
        assertFalse(server.json("config.json").getAsJsonObject("merchants").has("shop_4"));
        assertFalse(Files.readString(server.file("data/merchants.json")).contains("shop_4"));
    }

    @Test
    void listShowsShopsWithTradeCountsAndSpawnedMerchants() throws Exception {
        String out = new Server("j18").run("join Alice -3.7 64 2", "op Alice", "chat Alice /merchant spawn example", "chat Alice /merchant list");
        // The example shop's 12 trades show as 9 buy and 9 sell, so some trades count on both
        // sides.
        assertTrue(out.contains("[Alice] === Merchant Shops ===\n[Alice]   example - Example Shop (Kweebec_Sapling_Treesinger) 9 buy, 9 sell\n[Alice]   shop_1 - Shop 1 (Kweebec_Sapling) 0 buy, 0 sell"), out);
        // The NPC spawned at x = -3.7 is listed as -3, so the coordinate is truncated toward zero
        // and not floored to -4.
        assertTrue(out.contains("[Alice] === Spawned NPCs ===\n[Alice]   example @ -3, 64, 2"), out);
    }

    @Test
    void spawnPlacesTheShopsMerchantWhereTheOperatorStands() throws Exception {
        // The first spawn comes before op and is refused.
        String out = new Server("j19").run("join Alice 4 70 -6", "chat Alice /merchant spawn example", "op Alice",
                "chat Alice /merchant spawn example", "chat Alice /merchant spawn nope", "entities");
        assertTrue(out.contains("[Alice] Only operators can use this command!"), out);
        assertTrue(out.contains("[Alice] Spawned Example Shop!"), out);
        assertTrue(out.contains("[Alice] Shop 'nope' not found! Use /merchant create nope"), out);
        assertTrue(out.contains("FenmenexMerchantNPC appearance=Kweebec_Sapling_Treesinger at 4.0 70.0 -6.0"), out);
    }

    @Test
    void reloadReadsTheEditedConfigAndDropsPendingConfirmations() throws Exception {
        Server server = new Server("j20");
        server.config(c -> c.add("paidCommands", com.google.gson.JsonParser.parseString("{\"money\": {\"cost\": 1}}")));
        // The script pauses until the list line for shop_1 is printed, then renames shop_1 in
        // config.json while the console is still running. Bob's pending /money confirmation comes
        // from the paid command added above.
        String out = server.run(new String[]{"join Alice", "join Bob", "op Alice", "chat Bob /money", "chat Alice /merchant list"},
                "shop_1 - Shop 1 (",
                c -> c.getAsJsonObject("merchants").getAsJsonObject("shop_1").addProperty("displayName", "Bakery"),
                "chat Alice /merchant reload", "chat Alice /merchant list", "chat Bob /confirm");
        assertTrue(out.contains("[Bob] money costs 1 G."), out);
        assertTrue(out.contains("shop_1 - Bakery ("), out);
        // The reload has to drop Bob's pending confirmation.
        assertTrue(out.contains("[Bob] Nothing to confirm!"), out);
    }

    @Test
    void aConfigWithAnErrorIsReportedAndNotOverwritten() throws Exception {
        Server server = new Server("j20-broken");
        // The empty edit only makes sure the default config.json is written before the text edit.
        server.config(c -> { });
        // Removing the comma after startBalance makes the file invalid JSON.
        String broken = Files.readString(server.file("config.json")).replace("\"startBalance\": 100,", "\"startBalance\": 100");
        Files.writeString(server.file("config.json"), broken);
        // Reload reports the error. Creating a shop and picking a skin would otherwise save the
        // config, so the file must still match the broken text.
        String out = server.run("join Alice", "op Alice", "chat Alice /merchant reload", "chat Alice /merchant create bakery",
                "ui Alice #TradeGrid[0] #TradeButton");
        assertTrue(out.contains("[Alice] config.json has an error (see the server log) and is not overwritten until it loads!"), out);
        assertEquals(broken, Files.readString(server.file("config.json")));
    }
}
