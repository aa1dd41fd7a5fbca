/* Stand-in for Paper's org.bukkit.Material: some item and block kinds, with stack size and durability. */
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(0, 0, false), CAVE_AIR(0, 0, false), VOID_AIR(0, 0, false), WATER(0, 0, false), FIRE(0, 0, false),
    STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, TORCH, CHEST, DIAMOND, IRON_INGOT, GOLD_INGOT, EMERALD,
    BREAD, APPLE, COOKED_BEEF, ARROW,
    ENDER_PEARL(16, 0, true), SNOWBALL(16, 0, true), EGG(16, 0, true),
    WATER_BUCKET(1, 0, true), TOTEM_OF_UNDYING(1, 0, true),
    DIAMOND_SWORD(1, 1561, true), IRON_SWORD(1, 250, true), DIAMOND_PICKAXE(1, 1561, true), IRON_PICKAXE(1, 250, true),
    BOW(1, 384, true), SHIELD(1, 336, true), TRIDENT(1, 250, true), ELYTRA(1, 432, true),
    DIAMOND_HELMET(1, 363, true), DIAMOND_CHESTPLATE(1, 528, true), DIAMOND_LEGGINGS(1, 495, true), DIAMOND_BOOTS(1, 429, true),
    IRON_HELMET(1, 165, true), IRON_CHESTPLATE(1, 240, true), IRON_LEGGINGS(1, 225, true), IRON_BOOTS(1, 195, true);

    private final int maxStack;
    private final short durability;
    private final boolean item;

    Material() {
        this(64, 0, true);
    }

    Material(int maxStack, int durability, boolean item) {
        this.maxStack = maxStack;
        this.durability = (short) durability;
        this.item = item;
    }

    /**
     * A hyphen becomes an underscore here, so "oak-log" gives OAK_LOG, while Bukkit drops non-word
     * characters and finds nothing; a null name throws NullPointerException here,
     * IllegalArgumentException in Bukkit.
     */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isItem() {
        return item;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return durability;
    }
}
