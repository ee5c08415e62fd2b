package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.Message;

import java.util.Map;

/** Stand-in for the Hytale server: the item types it knows, a small table; 0 durability means none. */
public class Item {
    private static final Map<String, Item> ITEMS = Map.ofEntries(
            item("Tool_Pickaxe_Iron", 250), item("Tool_Hatchet_Iron", 200), item("Tool_Shovel_Iron", 200),
            item("Weapon_Sword_Iron", 180), item("Tool_Feedbag", 0), item("Tool_Fertilizer", 0),
            item("Food_Apple", 0), item("Food_Bread", 0), item("Food_Cheese", 0), item("Food_Beef_Raw", 0),
            item("Ingredient_Spices", 0), item("Ingredient_Bar_Iron", 0), item("Ingredient_Bar_Copper", 0));

    private final String id;
    private final double maxDurability;

    private Item(String id, double maxDurability) {
        this.id = id;
        this.maxDurability = maxDurability;
    }

    private static Map.Entry<String, Item> item(String id, double maxDurability) {
        return Map.entry(id, new Item(id, maxDurability));
    }

    /** The item type of that id, or null for an id the server does not know. */
    public static Item get(String id) {
        return ITEMS.get(id);
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public Message getTranslationMessage() {
        return Message.translation("server.items." + id + ".name");
    }
}
