/* Stand-in for Paper's dropped item entity. */
package standin.paper;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    /** Not in a world until placed there (a drop that is cancelled never is). */
    StandInItem(ItemStack stack, Location location) {
        super(EntityType.ITEM, UUID.randomUUID(), location, false);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }
}
