/* Stand-in for Paper's org.bukkit.entity.EntityType: some kinds of entities. */
package org.bukkit.entity;

import java.util.Locale;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, COW, PIG, SHEEP, CHICKEN, VILLAGER, ITEM, ARROW,
    ARMOR_STAND, ITEM_FRAME, EXPERIENCE_ORB;

    /** The type named like "zombie" or "armor_stand", or null. */
    public static EntityType fromName(String name) {
        for (EntityType t : values()) if (t.name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return t;
        return null;
    }
}
