/* Stand-in for Paper's org.bukkit.inventory.ItemStack: a material, an amount and item meta. */
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.paper.StandInItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (null for air); change it, then setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always reports success and keeps a copy, even for air, unlike Paper, which returns false
        // when the meta can't be applied to the item's type.
        meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && stack.type == type && Objects.equals(getItemMeta(), stack.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            s.meta = meta == null ? null : meta.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, getItemMeta());
    }

    @Override
    public String toString() {
        return type + " x " + amount + (meta == null ? "" : meta.toString());
    }
}
