/* Stand-in for Paper's inventories: a player's (41 slots) or an ender chest (27). */
package standin.paper;

import java.util.HashMap;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInInventory implements PlayerInventory {
    private final String label;
    private final ItemStack[] slots;
    /** Slots addItem may fill: the 36 storage slots of a player's inventory, all of an ender chest. */
    private final int storage;

    StandInInventory(String label, int size, int storage) {
        this.label = label;
        this.slots = new ItemStack[size];
        this.storage = storage;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        // Stores the caller's stack itself, so later changes to that stack show in the slot,
        // unlike Paper, which stores a copy.
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Null items are skipped here, while Paper's addItem rejects a null item with
            // IllegalArgumentException.
            if (items[i] == null) continue;
            ItemStack it = items[i].clone();
            for (int s = 0; s < storage && it.getAmount() > 0; s++)
                if (slots[s] != null && slots[s].isSimilar(it)) {
                    int moved = Math.min(it.getAmount(), slots[s].getMaxStackSize() - slots[s].getAmount());
                    if (moved <= 0) continue;
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    it.setAmount(it.getAmount() - moved);
                }
            for (int s = 0; s < storage && it.getAmount() > 0; s++)
                if (slots[s] == null) {
                    ItemStack put = it.clone();
                    put.setAmount(Math.min(it.getAmount(), it.getMaxStackSize()));
                    slots[s] = put;
                    it.setAmount(it.getAmount() - put.getAmount());
                }
            if (it.getAmount() > 0) left.put(i, it);
        }
        return left;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(39);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(39, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(38);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(38, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(37);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(37, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(36);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(36, boots);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack it = getItem(40);
        return it != null ? it : new ItemStack(org.bukkit.Material.AIR, 1);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    /** One printable line per filled slot: `<slot>: <item>`. */
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder(label + ":");
        for (int i = 0; i < slots.length; i++) if (slots[i] != null) sb.append("\n  ").append(i).append(": ").append(slots[i]);
        return sb.toString();
    }
}
