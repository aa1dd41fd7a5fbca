/*
 * Keeps bans, freezes and an op list in one YAML file, loaded once at construction and written
 * back after every change. Ban and freeze entries carry an expire time in epoch milliseconds, or
 * -1 for permanent, and are removed when a login check or freeze check finds them past due.
 * Durations arrive as seconds from parseDuration, become absolute deadlines in ban and freeze, and
 * turn back into text through formatDuration. The event handlers read the same data: pre-login
 * refuses banned players and the freeze handlers cancel movement and actions.
 */
package stream.nexusv2.bridge;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Bans, blacklist kicks, freezes and ops, kept in moderation.yml. Bans are
 * stored by UUID or, without one, by lower-cased name. Entries expire
 * lazily, on the next login attempt or the next check, rather than by timers.
 */
final class Moderation implements Listener {

    private final NexusBridge plugin;
    private final File file;
    /**
     * The in-memory copy every method reads and writes under this object's lock, since pre-login
     * checks run off the main thread; the file is read only in the constructor.
     */
    private YamlConfiguration data;

    Moderation(NexusBridge plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "moderation.yml");
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    private void save() {
        // A failed write is only logged, so the change stays in memory while the file keeps the
        // older content.
        try { data.save(file); } catch (Exception e) {
            plugin.getLogger().warning("Couldn't save moderation.yml: " + e.getMessage());
        }
    }

    // -- durations: "perm", "forever", "90", "45m", "2h", "7d", "1mo", "1y"

    /** Longest-unit-first breakdown of a remaining time, two parts max:
        "1 year 6 months", then "15 days", then "11 hours 20 minutes". */
    static String formatDuration(long ms) {
        // Zero or negative means nothing left to show; kickMessage relies on this by passing -1
        // for a permanent ban.
        if (ms <= 0) return "Permanent";
        long[] size = {31_557_600_000L, 2_630_016_000L, 86_400_000L, 3_600_000L, 60_000L, 1_000L};
        String[] label = {"year", "month", "day", "hour", "minute", "second"};
        List<String> parts = new ArrayList<>();
        long left = ms;
        // Takes whole counts from the largest unit down and carries the remainder; units with a
        // zero count are skipped and use no slot. For 90,000,000 ms: 1 day (86,400,000) leaves
        // 3,600,000, which is 1 hour, giving "1 day 1 hour".
        for (int i = 0; i < size.length && parts.size() < 2; i++) {
            long n = left / size[i];
            if (n > 0) {
                parts.add(n + " " + label[i] + (n == 1 ? "" : "s"));
                left -= n * size[i];
            }
        }
        // Reached only for positive values under one second, such as 500.
        return parts.isEmpty() ? "a moment" : String.join(" ", parts);
    }

    /** The kick screen: red lines, yellow labels, dark separators. */
    static String kickMessage(String reason, long expire) {
        // Read from the config on every call rather than kept.
        String appeal = NexusBridge.instance().getConfig()
                .getString("appeal-message", "Appeal in the Nexus Discord.");
        // An expire of -1 passes through as -1 so formatDuration prints "Permanent"; otherwise the
        // remaining milliseconds are shown.
        long left = expire == -1 ? -1 : expire - System.currentTimeMillis();
        return "\u00a7cYou have been blacklisted.\n"
            + "\u00a7l\u00a78>> \u00a7r\u00a7eReason\u00a7l\u00a78: \u00a7r\u00a7c" + reason + "\n"
            + "\u00a7r\u00a7l\u00a78>> \u00a7r\u00a7eDuration \u00a7l\u00a78: \u00a7r\u00a7c"
            + formatDuration(left) + "\n"
            + "\u00a78>> \u00a7r\u00a7e" + appeal + "\u00a7r";
    }

    /** @param s number followed by s/sec, m/min, h, d, w, mo or y;
        bare numbers are seconds; empty, "perm" or "forever" is permanent.
        Returns seconds, -1 for permanent, or null if it can't be read. */
    static Long parseDuration(String s) {
        // Null and blank also mean permanent, so an omitted duration lasts forever.
        if (s == null || s.isBlank() || s.equalsIgnoreCase("forever") || s.equalsIgnoreCase("perm")) return -1L;
        // Case-insensitive and anchored, with optional spaces before the unit; because the whole
        // string must match, "1mo" is read as months, not minutes.
        Matcher m = Pattern.compile("(?i)^(\\d+)\\s*(s|sec|m|min|h|d|w|mo|y)?$").matcher(s.trim());
        if (!m.matches()) return null;
        long n = Long.parseLong(m.group(1));
        String u = m.group(2) == null ? "s" : m.group(2).toLowerCase(Locale.ROOT);
        long unit = switch (u) {
            case "m", "min" -> 60L; case "h" -> 3600L; case "d" -> 86_400L; case "w" -> 604_800L;
            case "mo" -> 2_630_016L; case "y" -> 31_557_600L; default -> 1L;
        };
        // For example "2h" gives 2 × 3600 = 7200, "45m" gives 2700 and a bare "90" stays 90.
        return n * unit;
    }

    // -- bans

    synchronized void ban(String id, String name, String by, String reason, long seconds) {
        // Seconds become an absolute deadline in milliseconds; any negative count, not just -1, is
        // stored as -1 for permanent.
        long expire = seconds < 0 ? -1 : System.currentTimeMillis() + seconds * 1000L;
        // The UUID table wins when an id is given; name keys are lower-cased so later lookups
        // ignore case.
        String key = id != null ? "bans.id." + id : "bans.name." + name.toLowerCase(Locale.ROOT);
        data.set(key + ".name", name);
        data.set(key + ".by", by);
        data.set(key + ".reason", reason);
        data.set(key + ".expire", expire);
        data.set(key + ".at", System.currentTimeMillis());
        save();
        // An online player with that UUID, or found by name through the plugin, is kicked at once
        // with the same screen a later login would get.
        Player p = id != null ? Bukkit.getPlayer(UUID.fromString(id))
                : name != null ? plugin.playerByVoiceName(name) : null;
        if (p != null) p.kick(NexusBridge.text(kickMessage(reason, expire)));
    }

    /** Removes every ban entry matching the target (by UUID or name). */
    synchronized boolean unban(String target) {
        boolean removed = false;
        String t = target.toLowerCase(Locale.ROOT);
        // The name table is checked by the lower-cased target, then the UUID table by key or by
        // stored name, so one call can lift several entries.
        if (data.contains("bans.name." + t)) { data.set("bans.name." + t, null); removed = true; }
        ConfigurationSection ids = data.getConfigurationSection("bans.id");
        // Keys are copied because entries are removed while looping; String.valueOf turns a
        // missing name into text instead of throwing.
        if (ids != null) for (String id : new ArrayList<>(ids.getKeys(false)))
            if (id.equalsIgnoreCase(target)
                    || t.equals(String.valueOf(ids.getString(id + ".name")).toLowerCase(Locale.ROOT))) {
                ids.set(id, null); removed = true;
            }
        if (removed) save();
        return removed;
    }

    /** The active ban for a login attempt, expired entries swept as seen. */
    private ConfigurationSection activeBan(UUID id, String name) {
        // The UUID entry is checked before the name entry; an expired one is deleted and saved,
        // and the search moves on.
        for (String key : new String[]{"bans.id." + id, "bans.name." + name.toLowerCase(Locale.ROOT)}) {
            ConfigurationSection b = data.getConfigurationSection(key);
            if (b == null) continue;
            long expire = b.getLong("expire", -1);
            if (expire != -1 && expire <= System.currentTimeMillis()) {
                data.set(key, null); save(); continue;
            }
            return b;
        }
        return null;
    }

    /** Each table as a map of entries, for sending the whole table at once. */
    Map<String, Object> bansById() { return section("bans.id"); }
    Map<String, Object> bansByName() { return section("bans.name"); }
    Map<String, Object> freezes() { return section("freezes"); }

    /**
     * Non-section values are skipped, LinkedHashMap keeps the file's order, and an absent path
     * gives an empty map.
     */
    private synchronized Map<String, Object> section(String path) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection s = data.getConfigurationSection(path);
        if (s == null) return out;
        for (String k : s.getKeys(false)) {
            ConfigurationSection e = s.getConfigurationSection(k);
            if (e == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : e.getKeys(false)) m.put(f, e.get(f));
            out.put(k, m);
        }
        return out;
    }

    /** Readable lines for the active bans, UUID entries first. */
    synchronized List<String> banList() {
        List<String> out = new ArrayList<>();
        for (String path : new String[]{"bans.id", "bans.name"}) {
            ConfigurationSection s = data.getConfigurationSection(path);
            if (s == null) continue;
            for (String k : s.getKeys(false)) {
                long expire = s.getLong(k + ".expire", -1);
                // Expired entries are hidden here but left in the file for a later login check to
                // remove.
                if (expire != -1 && expire <= System.currentTimeMillis()) continue;
                out.add("\u00a7f" + s.getString(k + ".name", k) + " \u00a78- \u00a77"
                        + s.getString(k + ".reason", "?") + " \u00a78(" + (expire == -1 ? "forever" : formatDuration(expire - System.currentTimeMillis()) + " left")
                        + ", by " + s.getString(k + ".by", "?") + "\u00a78)");
            }
        }
        return out;
    }

    /**
     * This event runs off the main thread, so the lookup, which may delete and save entries, holds
     * this object's lock; HIGHEST runs after lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        ConfigurationSection b;
        synchronized (this) { b = activeBan(e.getUniqueId(), e.getName()); }
        if (b != null)
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, NexusBridge.text(
                    kickMessage(b.getString("reason", "Unspecified"), b.getLong("expire", -1))));
    }

    // -- freezes

    synchronized void freeze(Player p, String by, String reason, long seconds) {
        String key = "freezes." + p.getUniqueId();
        long expire = seconds < 0 ? -1 : System.currentTimeMillis() + seconds * 1000L;
        // Freezing again updates reason, author and deadline but keeps the name and position
        // already stored.
        if (!data.contains(key)) {           // keep the first position
            Location l = p.getLocation();
            data.set(key + ".name", plugin.voiceName(p));
            data.set(key + ".world", l.getWorld().getName());
            data.set(key + ".x", l.getX());
            data.set(key + ".y", l.getY());
            data.set(key + ".z", l.getZ());
        }
        data.set(key + ".by", by);
        data.set(key + ".reason", reason);
        data.set(key + ".expire", expire);
        save();
        NexusBridge.say(p, NexusBridge.PREFIX + NexusBridge.ERR + "You have been frozen\u00a78: \u00a77"
                + reason + " \u00a78(" + (expire == -1 ? "until unfrozen" : formatDuration(expire - System.currentTimeMillis())) + ")");
    }

    synchronized boolean unfreeze(String uuid) {
        if (!data.contains("freezes." + uuid)) return false;
        data.set("freezes." + uuid, null);
        save();
        Player p = Bukkit.getPlayer(UUID.fromString(uuid));
        if (p != null) NexusBridge.say(p, NexusBridge.PREFIX + "\u00a7aYou have been unfrozen.");
        return true;
    }

    synchronized boolean unfreezeByName(String name) {
        ConfigurationSection s = data.getConfigurationSection("freezes");
        if (s == null) return false;
        // Unfreezes the first entry whose stored name matches ignoring case; entries without a
        // name never match.
        for (String id : s.getKeys(false))
            if (name.equalsIgnoreCase(s.getString(id + ".name"))) return unfreeze(id);
        return false;
    }

    synchronized boolean isFrozen(Player p) {
        String key = "freezes." + p.getUniqueId();
        if (!data.contains(key)) return false;
        long expire = data.getLong(key + ".expire", -1);
        // An overdue entry is removed through unfreeze, which also saves and tells the player.
        if (expire != -1 && expire <= System.currentTimeMillis()) {
            unfreeze(p.getUniqueId().toString());  // time ran out while nobody looked
            return false;
        }
        return true;
    }

    /** Readable lines for all freezes. */
    synchronized List<String> freezeList() {
        List<String> out = new ArrayList<>();
        ConfigurationSection s = data.getConfigurationSection("freezes");
        if (s == null) return out;
        for (String k : s.getKeys(false)) {
            long expire = s.getLong(k + ".expire", -1);
            // Like banList, freezes that ran out are hidden until the next check removes them.
            if (expire != -1 && expire <= System.currentTimeMillis()) continue;
            out.add("\u00a7f" + s.getString(k + ".name", k) + " \u00a78- \u00a77"
                    + s.getString(k + ".reason", "?") + " \u00a78("
                    + (expire == -1 ? "until unfrozen"
                        : formatDuration(expire - System.currentTimeMillis()) + " left") + ")");
        }
        return out;
    }

    /** Pin the position but keep the head: a frozen player can still look
        around. */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        // Head-only turns return before the freeze lookup, keeping most move events cheap.
        if (!e.hasChangedPosition() || !isFrozen(e.getPlayer())) return;
        // Cloned so setting yaw and pitch leaves the event's own from location untouched.
        Location to = e.getFrom().clone();
        to.setYaw(e.getTo().getYaw());
        to.setPitch(e.getTo().getPitch());
        e.setTo(to);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // Plugin and command teleports still go through.
        if (e.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN
                || e.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND) return;
        // Causes other than plugin and command, such as ender pearls, are cancelled for frozen
        // players.
        if (isFrozen(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) { if (isFrozen(e.getPlayer())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) { if (isFrozen(e.getPlayer())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) { if (isFrozen(e.getPlayer())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) { if (isFrozen(e.getPlayer())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        // Only damage whose damager is a Player entity is blocked.
        if (e.getDamager() instanceof Player p && isFrozen(p)) e.setCancelled(true);
    }

    // -- ops (persisted by UUID, with the last known name)

    synchronized Set<String> ops() { return new HashSet<>(data.getStringList("ops")); }
    synchronized boolean isOp(Player p) { return data.getStringList("ops").contains(p.getUniqueId().toString()); }

    synchronized boolean setOp(Player p, boolean on) {
        List<String> ops = new ArrayList<>(data.getStringList("ops"));
        String id = p.getUniqueId().toString();
        // On, the add runs only when the UUID is missing, so changed is true only for a new op;
        // off, remove reports whether it was there. Both list and name are saved either way.
        boolean changed = on ? !ops.contains(id) && ops.add(id) : ops.remove(id);
        data.set("ops", ops);
        // A null removes the stored name when op is taken away.
        data.set("opNames." + id, on ? plugin.voiceName(p) : null);
        save();
        return changed;
    }

    /** Names of the ops, falling back to the UUID. */
    synchronized List<String> opNames() {
        // An op without a stored name is listed by UUID.
        List<String> out = new ArrayList<>();
        for (String id : data.getStringList("ops"))
            out.add(data.getString("opNames." + id, id));
        return out;
    }
}
