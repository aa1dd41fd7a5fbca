/* Stand-in for Paper's online player: what the player was sent, permissions, place and inventories. */
package standin.paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.TitlePart;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final String name;
    private volatile boolean op;
    private volatile boolean online = true;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> titles = Collections.synchronizedList(new ArrayList<>());
    private final StandInInventory inventory;
    private final StandInInventory enderChest;
    private volatile GameMode gameMode = GameMode.SURVIVAL;

    public StandInPlayer(StandInServer server, String name, UUID id, boolean op, Location location) {
        super(EntityType.PLAYER, id, location);
        this.server = server;
        this.name = name;
        this.op = op;
        this.inventory = new StandInInventory(name + "'s inventory", 41, 36);
        this.enderChest = new StandInInventory(name + "'s ender chest", 27, 27);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permitted(name, op);
    }

    /** Every chat message this player was sent, as plain text. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Every title part and action bar this player was sent, e.g. "title: text", "actionbar: text". */
    public List<String> titles() {
        synchronized (titles) {
            return new ArrayList<>(titles);
        }
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        for (String line : message.split("\n", -1)) server.print("[to " + name + "] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Text.plain(message));
    }

    /** A broadcast reaches the player without a line of its own (the broadcast line is printed once). */
    void received(String message) {
        messages.add(message);
    }

    @Override
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        String kind = part == TitlePart.TITLE ? "title" : part == TitlePart.SUBTITLE ? "subtitle" : "times";
        String text = value instanceof Component c ? Text.plain(c) : String.valueOf(value);
        if (part != TitlePart.TIMES) shown(kind, text);
    }

    @Override
    public void sendActionBar(Component message) {
        shown("actionbar", Text.plain(message));
    }

    private void shown(String kind, String text) {
        titles.add(kind + ": " + text);
        if (server.titlesShown()) server.print("[" + kind + " " + name + "] " + text);
    }

    @Override
    public void kick(Component message) {
        if (!online) return;
        for (String line : Text.plain(message).split("\n", -1)) server.print("[kick " + name + "] " + line);
        server.quit(this);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** Prints what the player now sees: `[open <name>] <owner>'s inventory:` then a line per filled slot. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        // Only a StandInInventory can be opened here, since any other Inventory fails the cast
        // with ClassCastException, while Paper opens any inventory.
        for (String line : ((StandInInventory) inv).describe().split("\n")) server.print("[open " + name + "] " + line);
        return () -> inv;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
