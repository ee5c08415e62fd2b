/*
 * Checks /shop and the shop page. /shop with no argument opens the shop of the nearest merchant
 * within 8 blocks, and /shop <type> opens a shop by key. Otherwise, or when a player is refused,
 * the command lists the available keys. Buying and selling happen through ui clicks on the trade
 * cards. Each buy or sell price of a trade gets its own card in config order, so the example
 * shop's 12 trades make 18 cards, indices 0 to 17. Clicks are checked against gold, stock,
 * inventory space, held items and the max balance, and the page redraws after each trade.
 */
package de.fenmenex.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** J8-J11: /shop, /shop TYPE, buying and selling on the shop page. */
class ShopJobsTest {
    /**
     * Every shop key of the default config, in the order the refusal messages list them.
     */
    private static final String KEYS = "Available: example, shop_1, shop_2, shop_3, shop_4, shop_5, shop_6, shop_7, shop_8, shop_9, shop_10";

    private static JsonArray exampleTrades(JsonObject config) {
        return config.getAsJsonObject("merchants").getAsJsonObject("example").getAsJsonArray("trades");
    }

    @Test
    void shopOpensTheNearestMerchantsShopElseListsTheKeys() throws Exception {
        Server server = new Server("j8");
        server.config(c -> { });
        // The merchant stands 3 blocks from Alice's join spot at the origin. After the teleport
        // she is exactly 8 blocks away, which the test expects to count as out of range.
        server.merchantAt("example", 3, 64, 0);
        String out = server.run("join Alice", "chat Alice /shop", "tp Alice 11 64 0", "chat Alice /shop");
        assertTrue(out.contains("[Alice] page MerchantShopPage opened"), out);
        assertTrue(out.contains("set #ShopTitle.Text = \"Example Shop  |  100 G\""), out);
        assertTrue(out.contains("[Alice] No merchant within 8 blocks!\n[Alice] Use /shop <type> to open directly.\n[Alice] " + KEYS), out);
    }

    @Test
    void shopCommandOffRefusesPlayersButNotOperators() throws Exception {
        Server server = new Server("j8b");
        server.config(c -> c.addProperty("allowShopCommand", false));
        String out = server.run("join Bob", "chat Bob /shop example", "chat Bob /shop", "op Bob", "chat Bob /shop example");
        // Both refused /shop forms are counted: splitting on the message gives one more piece than
        // there are matches.
        assertEquals(2, out.split("Shop command disabled. Walk to a merchant NPC instead!").length - 1, out);
        assertTrue(out.contains("[Bob] page MerchantShopPage opened"), out);
    }

    @Test
    void shopTypeOpensThatShopAndUnknownTypesListTheKeys() throws Exception {
        String out = new Server("j9").run("join Alice", "chat Alice /shop EXAMPLE", "chat Alice /shop nosuch");
        assertTrue(out.contains("set #ShopTitle.Text = \"Example Shop  |  100 G\""), out);
        // Card 17 is the last of the 18 cards and must be a sell card.
        assertTrue(out.contains("set #TradeGrid[17] #CostLabel.Text = \"Sell\""), out);
        assertTrue(out.contains("[Alice] Unknown merchant type: nosuch\n[Alice] " + KEYS), out);
    }

    @Test
    void buyingGivesTheItemChargesGoldAndUpdatesThePage() throws Exception {
        // Card 3 is bought with its button and card 4 through its output grid. 100 - 5 - 8 = 87.
        String out = new Server("j10").run("join Alice", "chat Alice /shop example", "ui Alice #TradeGrid[3] #TradeButton",
                "ui Alice #TradeGrid[4] #OutputGrid", "inv Alice", "chat Alice /money");
        assertTrue(out.contains("[Alice] Bought Apple for 5G"), out);
        assertTrue(out.contains("[Alice] Bought Bread for 8G"), out);
        assertTrue(out.contains("slot 0: Food_Apple x1") && out.contains("slot 1: Food_Bread x1"), out);
        assertTrue(out.contains("[Alice] Balance: 87 G"), out);
        String update = out.substring(out.indexOf("Bought Apple"));
        assertTrue(update.contains("set #ShopTitle.Text = \"Example Shop  |  95 G\""), out);
        // After the apple, 95 G is below the price on card 2.
        assertTrue(update.contains("set #TradeGrid[2] #HaveNeedLabel.Text = \"Not enough\""), out);
    }

    @Test
    void buyingRefusesShortGoldStopsAtStockZeroAndDropsWhatDoesNotFit() throws Exception {
        Server server = new Server("j10b");
        server.config(c -> exampleTrades(c).get(3).getAsJsonObject().addProperty("stock", 1));
        // Alice carries 45 pickaxes, so the bought apple cannot fit. Card 0 costs more than she
        // has, and card 3 has a stock of one.
        String out = server.run("join Alice", "give Alice Tool_Pickaxe_Iron 45", "chat Alice /shop example",
                "ui Alice #TradeGrid[0] #TradeButton", "ui Alice #TradeGrid[3] #TradeButton",
                "ui Alice #TradeGrid[3] #TradeButton", "chat Alice /money");
        assertTrue(out.contains("set #TradeGrid[3] #Stock.Text = \"Stock: 1\""), out);
        assertTrue(out.contains("[Alice] Not enough Gold!"), out);
        // The item that does not fit is dropped at Alice's position.
        assertTrue(out.contains("[Alice] dropped Food_Apple x1 at 0.0 64.0 0.0"), out);
        assertTrue(out.contains("set #TradeGrid[3] #Stock.Text = \"Stock: 0\"\n[Alice]   set #TradeGrid[3] #OutOfStockOverlay.Visible = true"), out);
        // The second click on the empty stock must not buy again.
        assertEquals(1, out.split("Bought Apple").length - 1, out);
        assertTrue(out.contains("[Alice] Balance: 95 G"), out);
    }

    @Test
    void sellingTakesOneMatchingItemAndPays() throws Exception {
        // Alice sells one of two iron bars on card 15. Card 16's output grid is a trade for an
        // item she does not hold. The give brings her to 135 + 999,850 = 999,985 G before she
        // tries to sell again.
        String out = new Server("j11").run("join Alice", "op Alice", "give Alice Ingredient_Bar_Iron 2", "chat Alice /shop example",
                "ui Alice #TradeGrid[15] #TradeButton", "ui Alice #TradeGrid[16] #OutputGrid", "inv Alice", "chat Alice /money",
                "chat Alice /money give Alice 999850", "ui Alice #TradeGrid[15] #TradeButton", "inv Alice");
        assertTrue(out.contains("[Alice] Sold Iron Bar for 35G"), out);
        assertTrue(out.contains("[Alice] You don't have this item!"), out);
        assertTrue(out.contains("slot 0: Ingredient_Bar_Iron x1"), out);
        assertTrue(out.contains("[Alice] Balance: 135 G"), out);
        String atMax = out.substring(out.indexOf("Gave 999,850 G"));
        // The test expects a further 35 G sale to pass the maximum balance, so the sale is refused
        // and the bar stays.
        assertTrue(atMax.contains("[Alice] Cannot sell, max balance reached!") && atMax.contains("slot 0: Ingredient_Bar_Iron x1"), out);
    }

    @Test
    void tradesWithMetadataShowTheDescriptionAndSellOnlyTheExactItem() throws Exception {
        Server server = new Server("meta");
        // Adds a sell-only trade for the described pickaxe. With a buy price of 0 it gets only one
        // card, number 18.
        server.config(c -> exampleTrades(c).add(JsonParser.parseString("{\"itemId\": \"Tool_Pickaxe_Iron\", \"displayName\": "
                + "\"Sharp Pickaxe\", \"buyPrice\": 0, \"sellPrice\": 60, \"metadata\": {\"Display\": {\"Description\": \"Very sharp\"}}}")));
        // Alice tries the plain pickaxe card 9 while holding only the sharp one, sells the sharp
        // one on card 18, gets a plain one, then tries card 18 and card 9 again.
        String out = server.run("join Alice", "give Alice Tool_Pickaxe_Iron 1 {\"Display\": {\"Description\": \"Very sharp\"}}",
                "chat Alice /shop example", "ui Alice #TradeGrid[9] #TradeButton", "ui Alice #TradeGrid[18] #TradeButton",
                "give Alice Tool_Pickaxe_Iron 1", "ui Alice #TradeGrid[18] #TradeButton", "ui Alice #TradeGrid[9] #TradeButton");
        assertTrue(out.contains("#TradeGrid[18] #OutputGrid.Slots = [Tool_Pickaxe_Iron x1 durability 250.0/250.0 \"Very sharp\"]"), out);
        assertTrue(out.contains("set #TradeGrid[18] #ItemDesc.Text = \"Very sharp\""), out);
        assertTrue(out.contains("set #TradeGrid[9] #ItemDesc.Text = \"\""), out);
        // Splitting on the ui prompt gives steps 1 to 4, one for each click in order.
        String[] steps = out.split("> ui Alice");
        assertTrue(steps[1].contains("You don't have this item!"), out);
        assertTrue(steps[2].contains("Sold Sharp Pickaxe for 60G"), out);
        assertTrue(steps[3].contains("You don't have this item!"), out);
        assertTrue(steps[4].contains("Sold Iron Pickaxe for 30G"), out);
    }
}
