/*
 * Converts a player's inventory into plain maps for JSON and applies JSON changes back onto it.
 * read() passes the 36 main slots, the armor, the off-hand and the ender chest through encode(),
 * and keeps only occupied slots, each tagged with its index. decode() rebuilds one stack and
 * clamps its amount, damage and enchant level. apply() writes a batch of decoded items into named
 * sections. Enchantment ids are renamed to the Bedrock spelling on the way out and back on the way
 * in, so a round trip keeps the Java key.
 */
package stream.nexusv2.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Player inventories as plain maps and back: 36 main slots, four armor
 * slots, the off-hand and the ender chest. Items carry their type, amount,
 * name, lore, damage and enchantments.
 */
final class Inventories {
    /**
     * Static helpers only; never instantiated.
     */
    private Inventories() {}

    // The few enchants whose ids differ between editions.
    private static final Map<String, String> TO_BEDROCK = Map.of(
            "binding_curse", "binding",
            "vanishing_curse", "vanishing",
            "sweeping_edge", "sweeping");
    /**
     * The exact reverse of TO_BEDROCK. Both maps must change together, or a round trip loses the
     * enchant.
     */
    private static final Map<String, String> TO_JAVA = Map.of(
            "binding", "binding_curse",
            "vanishing", "vanishing_curse",
            "sweeping", "sweeping_edge");

    /** The wire form of a player's whole inventory: plain maps, ready for Gson. */
    static Map<String, Object> read(Player p) {
        PlayerInventory inv = p.getInventory();
        List<Map<String, Object>> items = new ArrayList<>();
        // Indices 0 to 35 cover the hotbar and main storage. Empty slots are left out and each
        // entry keeps its own slot.
        for (int i = 0; i < 36; i++) {
            Map<String, Object> e = encode(inv.getItem(i));
            if (e != null) { e.put("slot", i); items.add(e); }
        }
        Map<String, Object> armor = new LinkedHashMap<>();
        // Armor is keyed by piece name, not slot number; an empty piece stores null.
        armor.put("head", encode(inv.getHelmet()));
        armor.put("chest", encode(inv.getChestplate()));
        armor.put("legs", encode(inv.getLeggings()));
        armor.put("feet", encode(inv.getBoots()));
        List<Map<String, Object>> ender = new ArrayList<>();
        Inventory ec = p.getEnderChest();
        for (int i = 0; i < ec.getSize(); i++) {
            Map<String, Object> e = encode(ec.getItem(i));
            if (e != null) { e.put("slot", i); ender.add(e); }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("armor", armor);
        out.put("offhand", encode(inv.getItemInOffHand()));
        out.put("enderChest", ender);
        // Fixed values: the main slot count and a flag that this is a whole inventory.
        out.put("size", 36);
        out.put("full", true);
        return out;
    }

    static Map<String, Object> encode(ItemStack it) {
        // Null or air gives null, which is how callers skip empty slots.
        if (it == null || it.getType().isAir()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        // The namespaced key, such as minecraft:diamond_sword, which decode() reads back with
        // matchMaterial.
        out.put("typeId", it.getType().getKey().toString());
        out.put("amount", it.getAmount());
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            // Names and lore are flattened to plain text, so colours and formatting don't survive
            // a round trip.
            if (m.hasDisplayName()) out.put("nameTag", plain(m.displayName()));
            if (m.hasLore() && m.lore() != null) {
                List<String> lore = new ArrayList<>();
                for (Component c : m.lore()) lore.add(plain(c));
                out.put("lore", lore);
            }
            // Damage is written only for items that have durability, so a stack with a Damageable
            // meta but max 0 stores none.
            if (m instanceof Damageable d && it.getType().getMaxDurability() > 0) {
                out.put("damage", d.getDamage());
                out.put("maxDurability", (int) it.getType().getMaxDurability());
            }
            if (!m.getEnchants().isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<Enchantment, Integer> e : m.getEnchants().entrySet()) {
                    // The key without namespace, e.g. sweeping_edge, becomes sweeping on the wire.
                    String key = e.getKey().getKey().getKey();
                    list.add(Map.of("id", TO_BEDROCK.getOrDefault(key, key), "level", e.getValue()));
                }
                out.put("enchantments", list);
            }
        }
        return out;
    }

    private static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** A wire item back to a Bukkit stack; air and unknown types give null. */
    static ItemStack decode(JsonObject d) {
        // Air and unknown types give null; in apply() that clears the target slot.
        if (d == null || !d.has("typeId")) return null;
        String id = d.get("typeId").getAsString();
        Material mat = Material.matchMaterial(id);
        if (mat == null || mat.isAir() || !mat.isItem()) return null;
        // The amount is clamped to 1 up to the stack limit: 100 ender pearls (limit 16) become 16,
        // and 0 becomes 1. A missing amount gives 1.
        int amount = d.has("amount") ? Math.max(1, Math.min(mat.getMaxStackSize(), d.get("amount").getAsInt())) : 1;
        ItemStack it = new ItemStack(mat, amount);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            // An empty name is skipped, so the item keeps its default name.
            if (d.has("nameTag") && !d.get("nameTag").getAsString().isEmpty()) {
                m.displayName(Component.text(d.get("nameTag").getAsString()));
            }
            if (d.has("lore") && d.get("lore").isJsonArray()) {
                List<Component> lore = new ArrayList<>();
                for (JsonElement l : d.getAsJsonArray("lore")) lore.add(Component.text(l.getAsString()));
                m.lore(lore);
            }
            if (m instanceof Damageable dm && d.has("damage")) {
                // Damage is clamped to 0 up to max durability; an item with max durability 0
                // always gets 0.
                dm.setDamage(Math.max(0, Math.min(mat.getMaxDurability(), d.get("damage").getAsInt())));
            }
            if (d.has("enchantments") && d.get("enchantments").isJsonArray()) {
                for (JsonElement e : d.getAsJsonArray("enchantments")) {
                    if (!e.isJsonObject()) continue;
                    // Example: minecraft:sweeping loses its prefix, maps to sweeping_edge and is
                    // looked up as minecraft:sweeping_edge. Unknown ids are skipped.
                    String key = e.getAsJsonObject().get("id").getAsString().replaceFirst("^minecraft:", "");
                    Enchantment ench = Registry.ENCHANTMENT.get(
                            NamespacedKey.minecraft(TO_JAVA.getOrDefault(key, key)));
                    // The level is at least 1, and true lets it go beyond the normal enchant
                    // limit.
                    if (ench != null) m.addEnchant(ench, Math.max(1, e.getAsJsonObject().get("level").getAsInt()), true);
                }
            }
            it.setItemMeta(m);
        }
        return it;
    }

    /** Applies a batch of slot writes and returns how many were applied.
     *  Changes with a sub path are skipped. */
    static int apply(Player p, JsonArray changes) {
        PlayerInventory inv = p.getInventory();
        int applied = 0;
        for (JsonElement el : changes) {
            if (!el.isJsonObject()) continue;
            JsonObject c = el.getAsJsonObject();
            // Only changes without a sub path are applied; the rest are neither written nor
            // counted.
            if (c.has("sub")) continue;
            String section = c.has("section") ? c.get("section").getAsString() : "";
            // A missing or wrongly typed field, in the change or its item, makes the get calls
            // throw, which the catch below absorbs for that one change.
            try {
                // A change with no item, or an item that decodes to null, writes null and empties
                // the slot.
                ItemStack item = c.has("item") && c.get("item").isJsonObject() ? decode(c.getAsJsonObject("item")) : null;
                switch (section) {
                    case "items" -> {
                        int slot = c.get("slot").getAsInt();
                        // continue inside the switch moves to the next change, so out-of-range
                        // slots aren't counted.
                        if (slot < 0 || slot >= 36) continue;
                        inv.setItem(slot, item);
                    }
                    case "enderChest" -> {
                        int slot = c.get("slot").getAsInt();
                        // Checked against the live ender chest size, not a fixed number.
                        if (slot < 0 || slot >= p.getEnderChest().getSize()) continue;
                        p.getEnderChest().setItem(slot, item);
                    }
                    case "armor" -> {
                        switch (c.get("slot").getAsString()) {
                            case "head" -> inv.setHelmet(item);
                            case "chest" -> inv.setChestplate(item);
                            case "legs" -> inv.setLeggings(item);
                            case "feet" -> inv.setBoots(item);
                            // An unknown armor name is skipped like an unknown section.
                            default -> { continue; }
                        }
                    }
                    case "offhand" -> inv.setItemInOffHand(item);
                    default -> { continue; }
                }
                // Reached only after a successful write, so the count matches the changes actually
                // made.
                applied++;
            } catch (Exception e) {
                // A malformed change skips just that one, never the whole batch.
            }
        }
        return applied;
    }
}
