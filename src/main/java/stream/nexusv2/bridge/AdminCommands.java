/*
 * Runs the /nexus subcommands. run gets the subcommand name and its arguments. It handles
 * moderation, inventory, despawn, dimension-lock and setup commands itself, working against the
 * server and Moderation, and passes every other name to voiceCommand. voiceCommand either opens a
 * VoiceMenu view or builds a request map for Groups. Ban, unban, freeze and unfreeze are each
 * followed by a cloud sync. Dimension locks live in dimLocks: the constructor loads them from the
 * config, they are written back whenever they change or expire, and the portal and teleport
 * listeners enforce them for everyone but Nexus admins.
 */
package stream.nexusv2.bridge;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The /nexus subcommands: info, the ban and freeze lists, the moderation commands,
 * inventory-see/copy, despawn, the dimension locks, setup (connect/disconnect/name)
 * and the proximity-voice commands (/nexus voice, vlist, vmic, ...) with their staff
 * commands (voicemute, voicedeafen).
 *
 * Voice requests are handed to {@link Groups}, the interactive menus live in {@link VoiceMenu}.
 */
final class AdminCommands implements Listener {

    /** A row in /nexus help: command, usage, description, category, and whether it's admin-only. */
    record Cmd(String name, String usage, String desc, String cat, boolean admin) {}

    /**
     * Order matters only for display. A name here is what find matches against, so each subcommand
     * handled in run or voiceCommand needs a row for it to be found by name. The admin flag is
     * data only; nothing in this class reads it.
     */
    static final List<Cmd> CMDS = List.of(
        new Cmd("info", "", "Show information about Nexus on this server.", "Information", false),
        new Cmd("banlist", "", "Show a list of banned players.", "Information", true),
        new Cmd("freezelist", "", "Show a list of frozen players.", "Information", true),
        new Cmd("oplist", "", "List all nexus admins.", "Information", true),
        new Cmd("ban", "<player> [reason] [duration]", "Ban a player (duration like 30m, 12h, 7d; none = forever).", "Moderation", true),
        new Cmd("unban", "<player>", "Unban a player.", "Moderation", true),
        new Cmd("kick", "<player> [reason]", "Kick a player.", "Moderation", true),
        new Cmd("freeze", "<player> [reason] [duration]", "Freeze a player.", "Moderation", true),
        new Cmd("unfreeze", "<player>", "Unfreeze a player.", "Moderation", true),
        new Cmd("op", "<player>", "Set a player as nexus opped.", "Moderation", true),
        new Cmd("deop", "<player>", "Remove admin status from a player.", "Moderation", true),
        new Cmd("invsee", "<player>", "View (and edit) a player's inventory.", "Moderation", true),
        new Cmd("echestsee", "<player>", "View a player's enderchest.", "Moderation", true),
        new Cmd("invcopy", "<player>", "Copy a player's inventory.", "Moderation", true),
        new Cmd("echestcopy", "<player>", "Copy all enderchest item of a player to your inventory.", "Moderation", true),
        new Cmd("echestwipe", "<player>", "Wipe enderchest of a player.", "Moderation", true),
        new Cmd("despawn", "[entityId|!entityId|all] [skipNamed]", "Remove specific type of entities in all dimensions without dropping loot.", "Moderation", true),
        new Cmd("dimlock", "[nether|end] [on|off] [time]", "Lock or open the Nether or the End, optionally for a set time. No options: what's locked.", "Moderation", true),
        new Cmd("fakeleave", "", "Send a fake leave message (only).", "Utility", true),
        new Cmd("gma", "", "Change your gamemode to adventure.", "Utility", true),
        new Cmd("connect", "", "Connect to the Nexus backend server.", "Setup", true),
        new Cmd("disconnect", "", "Disconnect from the Nexus backend server.", "Setup", true),
        new Cmd("name", "<name>", "The name of this server on Nexus (console, voice page).", "Setup", true),
        new Cmd("voice", "", "Proximity voice menu: your mic and deafen, who's connected, volumes and mutes, groups.", "Voice", false),
        new Cmd("vlist", "", "Who's connected to proximity voice on this server.", "Voice", false),
        new Cmd("vmic", "[on|off]", "Proximity voice: turn your mic on or off (no option: switch).", "Voice", false),
        new Cmd("vdeafen", "[on|off]", "Proximity voice: deafen yourself (no option: switch).", "Voice", false),
        new Cmd("vvolume", "[player|all] [0-200]", "How loud you hear a player, or \"all\" for everyone (100 = normal).", "Voice", false),
        new Cmd("vmute", "[player] [on|off]", "Mute a player in proximity voice just for you. No player: who you muted.", "Voice", false),
        new Cmd("vrange", "[blocks|default]", "How far players hear each other here. Nexus admins can change it (8-128).", "Voice", false),
        new Cmd("voicemute", "<player> [on|off]", "Staff: mute a player in proximity voice for everyone.", "Voice", true),
        new Cmd("voicedeafen", "<player> [on|off]", "Staff: deafen a player in proximity voice.", "Voice", true));

    /**
     * Collaborators passed in once by the constructor. This class only calls into them and never
     * replaces them.
     */
    private final NexusBridge plugin;
    private final Moderation mod;
    private final Groups groups;
    private final VoiceMenu voiceMenu;

    /** Locked dimensions: env -> unlock-at epoch ms (-1 = locked until an admin changes it). */
    private final Map<String, Long> dimLocks = new HashMap<>();

    /**
     * The constructor takes no action beyond storing the collaborators and loading the saved
     * dimension locks, so it has no ordering needs of its own.
     */
    AdminCommands(NexusBridge plugin, Moderation mod, Groups groups, VoiceMenu voiceMenu) {
        this.plugin = plugin;
        this.mod = mod;
        this.groups = groups;
        this.voiceMenu = voiceMenu;
        // A config value of 0 (also the default when the key is missing) means open, so it is not
        // loaded. Any other value, including -1 for an indefinite lock, is loaded as is. A time
        // already in the past is kept here and only cleared later, when locked() next checks that
        // dimension.
        for (String d : new String[] {"nether", "end"}) {
            long until = plugin.getConfig().getLong("dimlock." + d, 0L);
            if (until != 0L) dimLocks.put(d, until);
        }
    }

    /**
     * Linear scan over CMDS with an exact, case-sensitive name match; returns null for a name with
     * no row.
     */
    static Cmd find(String name) {
        for (Cmd c : CMDS) if (c.name().equals(name)) return c;
        return null;
    }

    /* =========== online player lookup =========== */

    private Player online(CommandSender s, String name) {
        // The voice-name lookup is tried first and the exact in-game name only as a fallback, so
        // either form reaches the same player. The sender is told when both miss, and callers just
        // return on null.
        Player p = name == null ? null : plugin.playerByVoiceName(name);
        if (p == null && name != null) p = Bukkit.getPlayerExact(name);
        if (p == null) NexusBridge.say(s, NexusBridge.PREFIX + NexusBridge.ERR + "Player " + NexusBridge.HI + (name == null ? "?" : name) + "§c isn't online.");
        return p;
    }

    /**
     * Joins the arguments from index from onward with single spaces. Example: args
     * ["Steve","too","loud"] with from 1 gives "too loud"; a from past the end gives "".
     */
    private static String rest(String[] args, int from) {
        return args.length > from ? String.join(" ", Arrays.copyOfRange(args, from, args.length)) : "";
    }

    /**
     * Three-state parse: true or false for the listed words, compared case-insensitively; null for
     * a missing or unrecognised word. Callers use null as "no choice made", usually meaning switch
     * or leave unchanged.
     */
    private static Boolean onOff(String s) {
        String v = s == null ? "" : s.toLowerCase(Locale.ROOT);
        if (List.of("on", "true", "1", "yes", "lock", "locked").contains(v)) return true;
        if (List.of("off", "false", "0", "no", "open", "unlock").contains(v)) return false;
        return null;
    }

    /**
     * me is null for console and other non-player senders. The branches that need a player check
     * it themselves, and the others work for any sender.
     */
    void run(CommandSender sender, String cmd, String[] args) {
        Player me = sender instanceof Player p ? p : null;
        switch (cmd) {
            case "info" -> NexusBridge.say(sender, String.join("\n",
                NexusBridge.PREFIX + "Nexus V2 on a Java server§8:",
                "§8- §7Proximity voice§8: §fSimple Voice Chat§7 for Java, the voice page or Discord for Bedrock, phones and consoles",
                "§8- §7Server§8: §f" + plugin.serverName() + "§8 · §7Nexus §f" + (plugin.serverOnline() ? "§aconnected" : "§cnot connected"),
                "§8- §7Web console and Discord bot§8: §bdash.example",
                "§8- §7Commands§8: §f/nexus help"));
            case "banlist" -> list(sender, "Banned players", mod.banList());
            case "freezelist" -> list(sender, "Frozen players", mod.freezeList());
            case "oplist" -> list(sender, "Nexus admins", mod.opNames());
            case "ban" -> {
                if (args.length == 0) { usage(sender, "ban <player> [reason] [duration]"); return; }
                // A duration is only looked for when there are at least three tokens (name,
                // reason, duration). With two tokens, such as "Steve 7d", secs stays -1 and "7d"
                // becomes the whole reason.
                Long secs = args.length > 2 ? Moderation.parseDuration(args[args.length - 1]) : Long.valueOf(-1L);
                // last token isn't a duration -> it's all reason; reason is everything between the name and the duration
                String wholeRest = args.length > 1 ? rest(args, 1) : "Unspecified";
                // For "Steve griefing spawn 7d": secs is the parsed value of "7d", so reason
                // is "griefing spawn". For "Steve griefing spawn" the last token does not parse,
                // secs is null and reason is the whole rest.
                String reason = args.length > 2 && secs != null && secs != -1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length - 1)) : wholeRest;
                // An unparsed duration is folded into -1, which the messages below and Moderation
                // treat as forever.
                secs = (secs == null) ? -1L : secs;
                Player target = plugin.playerByVoiceName(args[0]);
                if (target == null) target = Bukkit.getPlayerExact(args[0]);
                String by = me != null ? plugin.voiceName(me) : "Console";
                // This guard applies only when the target is online and the sender is a player.
                // Console, and bans by name of offline players, skip it.
                if (target != null && NexusBridge.isAdmin(target) && me != null) {
                    NexusBridge.say(sender, NexusBridge.PREFIX + NexusBridge.ERR + "You can't ban a Nexus admin."); return;
                }
                // An offline target is stored with a null id and the name exactly as typed. An
                // online one gets its UUID and its voice name.
                mod.ban(target != null ? target.getUniqueId().toString() : null, target != null ? plugin.voiceName(target) : args[0], by, reason, secs);
                // sync with the network, also when the banned player isn't online
                plugin.server().syncCloud();
                NexusBridge.say(sender, NexusBridge.PREFIX + "Banned " + NexusBridge.HI + args[0] + "§e "
                    + (secs == -1L ? "forever. Use /nexus unban if you want to unban them."
                       : "for " + NexusBridge.HI + Moderation.formatDuration(secs * 1000) + "§e."));
            }
            case "unban" -> {
                if (args.length == 0) { usage(sender, "unban <player>"); return; }
                // ok is false when no ban matched the name, and the sender is told so. The sync
                // still runs either way.
                boolean ok = mod.unban(args[0]);
                plugin.server().syncCloud();
                NexusBridge.say(sender, ok ? NexusBridge.PREFIX + "Unbanned " + NexusBridge.HI + args[0] + "§e."
                    : NexusBridge.PREFIX + NexusBridge.ERR + args[0] + " isn't banned here.");
            }
            case "kick" -> {
                if (args.length == 0) { usage(sender, "kick <player> [reason]"); return; }
                Player t = online(sender, args[0]); if (t == null) return;
                // Without a reason, a default message is used. The text is coloured red and
                // converted through NexusBridge.text before the kick.
                t.kick(NexusBridge.text("§c" + (args.length > 1 ? rest(args, 1) : "Kicked by a Nexus admin.")));
                NexusBridge.say(sender, NexusBridge.PREFIX + "Kicked " + NexusBridge.HI + args[0] + "§e.");
            }
            case "freeze" -> {
                if (args.length == 0) { usage(sender, "freeze <player> [reason] [duration]"); return; }
                Player t = online(sender, args[0]); if (t == null) return;
                // Freeze uses the same name, reason and duration split as ban, so the same
                // two-token case applies: "Steve 1h" freezes forever with reason "1h".
                Long secs = args.length > 2 ? Moderation.parseDuration(args[args.length - 1]) : Long.valueOf(-1L);
                String wholeRest = args.length > 1 ? rest(args, 1) : "Unspecified";
                String reason = args.length > 2 && secs != null && secs != -1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length - 1)) : wholeRest;
                secs = (secs == null) ? -1L : secs;
                // Checked before freezing so the reply can tell a new freeze from a refresh of an
                // existing one. A refresh message leaves out the duration.
                boolean was = mod.isFrozen(t);
                mod.freeze(t, me != null ? plugin.voiceName(me) : "Console", reason, secs);
                plugin.server().syncCloud();
                NexusBridge.say(sender, NexusBridge.PREFIX + (was ? "Updated freeze data for " + NexusBridge.HI + args[0] : "Froze " + NexusBridge.HI + args[0] + "§e for " + NexusBridge.HI + (secs == -1 ? "Permanent" : Moderation.formatDuration(secs * 1000))) + "§e.");
            }
            case "unfreeze" -> {
                if (args.length == 0) { usage(sender, "unfreeze <player>"); return; }
                Player t = plugin.playerByVoiceName(args[0]);
                // The UUID path is only used when the name resolves to an online player by voice
                // name. Otherwise the freeze is looked up by the name as typed, which also covers
                // offline players.
                boolean ok = t != null ? mod.unfreeze(t.getUniqueId().toString()) : mod.unfreezeByName(args[0]);
                plugin.server().syncCloud();
                NexusBridge.say(sender, ok ? NexusBridge.PREFIX + "Unfroze " + NexusBridge.HI + args[0] + "§e." : NexusBridge.PREFIX + NexusBridge.ERR + args[0] + " isn't frozen.");
            }
            case "op", "deop" -> {
                if (args.length == 0) { usage(sender, cmd + " <player>"); return; }
                Player t = online(sender, args[0]); if (t == null) return;
                // setOp reports whether anything changed, so repeating op or deop gives a "no
                // change" reply and the target gets no message.
                boolean changed = mod.setOp(t, cmd.equals("op"));
                NexusBridge.say(sender, !changed
                    ? NexusBridge.PREFIX + NexusBridge.ERR + args[0] + (cmd.equals("op") ? " is already a nexus admin." : " isn't a nexus admin.")
                    : NexusBridge.PREFIX + NexusBridge.HI + args[0] + "§e is " + (cmd.equals("op") ? "now a nexus admin." : "no longer a nexus admin."));
                // Only the target is told on a real change; the sender already got the reply
                // above.
                if (changed) NexusBridge.say(t, NexusBridge.PREFIX + (cmd.equals("op") ? "§aYou are now a Nexus admin." : "§eYou are no longer a Nexus admin."));
            }
            case "invsee", "echestsee", "invcopy", "echestcopy", "echestwipe" -> {
                if (args.length == 0) { usage(sender, cmd + " <player>"); return; }
                Player t = online(sender, args[0]); if (t == null) return;
                // Wiping needs no viewer, so it runs before the player-only check and also works
                // from console.
                if (cmd.equals("echestwipe")) { t.getEnderChest().clear(); NexusBridge.say(sender, NexusBridge.PREFIX + "Wiped " + NexusBridge.HI + args[0] + "§e's enderchest."); return; }
                // The remaining four actions open or fill the sender's own inventory, so they need
                // a player sender.
                if (me == null) { NexusBridge.say(sender, NexusBridge.PREFIX + NexusBridge.ERR + "Only players can do that."); return; }
                switch (cmd) {
                    case "invsee" -> me.openInventory(t.getInventory());
                    case "echestsee" -> me.openInventory(t.getEnderChest());
                    // setContents replaces the sender's whole inventory, armour and offhand slots
                    // included, with clones of the target's. Whatever the sender held is
                    // overwritten, not merged.
                    case "invcopy" -> { me.getInventory().setContents(cloneAll(t.getInventory().getContents())); NexusBridge.say(sender, NexusBridge.PREFIX + "Copied " + NexusBridge.HI + args[0] + "§e's inventory."); }
                    // addItem stacks the clones into free space and returns the stacks that did
                    // not fit, keyed by their index in the array passed in. Only their count is
                    // reported, and those items are not kept.
                    case "echestcopy" -> { HashMap<Integer, ItemStack> left = me.getInventory().addItem(cloneAll(t.getEnderChest().getContents())); NexusBridge.say(sender, NexusBridge.PREFIX + "Copied " + NexusBridge.HI + args[0] + "§e's enderchest" + (left.isEmpty() ? "" : " §7(" + left.size() + " didn't fit)") + "§e."); }
                }
            }
            case "despawn" -> despawn(sender, args);
            case "dimlock" -> dimlock(sender, args);
            case "fakeleave" -> {
                if (me == null) return;
                // Uses the standard translated leave message in yellow with the sender's plain
                // name, so each client shows it in its own language. The sender is not actually
                // disconnected.
                Bukkit.broadcast(Component.translatable("multiplayer.player.left", NamedTextColor.YELLOW, Component.text(me.getName())));
                NexusBridge.say(sender, NexusBridge.PREFIX + "Success!");
            }
            case "gma" -> {
                if (me == null) return;
                me.setGameMode(GameMode.ADVENTURE);
                NexusBridge.say(sender, NexusBridge.PREFIX + "Your gamemode is now " + NexusBridge.HI + "adventure§e.");
            }
            case "connect" -> {
                // The reply is sent straight away, before any connection result is known.
                plugin.reconnectAll();
                NexusBridge.say(sender, NexusBridge.PREFIX + "§7Connecting to Nexus§8...");
            }
            case "disconnect" -> {
                plugin.disconnectAll();
                NexusBridge.say(sender, NexusBridge.PREFIX + "§eDisconnected from Nexus. §7Type §f/nexus connect§7 to connect again.");
            }
            case "name" -> {
                // All arguments are joined, so names with spaces work. With no arguments the
                // result is empty and the current name is shown instead.
                String newName = rest(args, 0).trim();
                if (newName.isEmpty()) {
                    NexusBridge.say(sender, NexusBridge.PREFIX + "This server's name on Nexus§8: §f" + plugin.serverName() + "§7. Change it with §f/nexus name <name>§7.");
                    return;
                }
                // Names up to and including 32 characters are accepted.
                if (newName.length() > 32) { NexusBridge.say(sender, NexusBridge.PREFIX + NexusBridge.ERR + "Keep the name under 32 characters."); return; }
                plugin.setServerName(newName);
                NexusBridge.say(sender, NexusBridge.PREFIX + "§aThis server is now called §f" + newName + "§a on Nexus.");
            }
            default -> voiceCommand(sender, cmd, args);
        }
    }

    /**
     * Clones each stack so the copies are independent of the target's items. Empty slots stay
     * null, keeping slot positions and the array length intact.
     */
    private static ItemStack[] cloneAll(ItemStack[] in) {
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[i] == null ? null : in[i].clone();
        return out;
    }

    private void usage(CommandSender s, String u) { NexusBridge.say(s, NexusBridge.PREFIX + NexusBridge.ERR + "Usage: §f/nexus " + u); }

    private void list(CommandSender s, String title, List<String> lines) {
        // The count is always shown. The entries follow on their own lines only when there are
        // any, so an empty list prints as ": 0".
        NexusBridge.say(s, NexusBridge.PREFIX + title + "§8: §f" + lines.size() + (lines.isEmpty() ? "" : "\n" + String.join("\n", lines)));
    }

    /* ---------- despawn ---------- */

    private void despawn(CommandSender s, String[] args) {
        // No argument means every non-player entity in every world.
        String which = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "all";
        // Any word onOff reads as true enables the flag, such as "true", "yes" or "1". Anything
        // else, including an unknown word, leaves named entities to be removed too.
        boolean skipNamed = args.length > 1 && Boolean.TRUE.equals(onOff(args[1]));
        boolean invert = which.startsWith("!");
        // The "!" is stripped before lookup, so "!minecraft:zombie" resolves to the zombie type
        // with invert set. "!all" makes every entity match and then inverts, so it removes
        // nothing.
        String id = invert ? which.substring(1) : which;
        EntityType target = null;
        if (!id.equals("all")) {
            // An optional "minecraft:" prefix is dropped so namespaced ids work. An id that does
            // not resolve aborts before any world is touched.
            target = EntityType.fromName(id.replaceFirst("^minecraft:", ""));
            if (target == null) {
                NexusBridge.say(s, NexusBridge.PREFIX + NexusBridge.ERR + "Unknown entity: " + NexusBridge.HI + id);
                return;
            }
        }
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                // Players are never removed, whatever the filter says.
                if (e instanceof Player) continue;
                // Named means the entity has any custom name set.
                if (skipNamed && e.customName() != null) continue;
                boolean is = target == null || e.getType() == target;
                // "!entityId" flips it: remove everything EXCEPT that type
                if (invert ? !is : is) { e.remove(); removed++; }
            }
        }
        NexusBridge.say(s, NexusBridge.PREFIX + "Removed " + removed + (removed == 1 ? " entity" : " entities"));
    }

    /* ---------- dimension locks ---------- */

    private boolean locked(String dim) {
        // A missing entry means open. The stored value is -1 for an indefinite lock or the unlock
        // time in epoch milliseconds.
        Long until = dimLocks.get(dim);
        if (until == null) return false;
        // Expiry is lazy: there is no timer, so a timed lock is only cleared when this method next
        // looks at it. It is then removed from both the map and the saved config, so it stays open
        // after a restart.
        if (until != -1 && until <= System.currentTimeMillis()) { // time's up -> it opens by itself
            dimLocks.remove(dim);
            plugin.getConfig().set("dimlock." + dim, null);
            plugin.saveConfig();
            return false;
        }
        return true;
    }

    /**
     * /nexus dimlock [nether|end] [on|off] [duration]
     * No options: show what's locked.
     */
    private void dimlock(CommandSender s, String[] args) {
        // With no arguments this only reports. Each dimension is checked through locked(), so
        // viewing the status also clears expired locks.
        if (args.length == 0) {
            List<String> lines = new ArrayList<>();
            for (String d : new String[] {"nether", "end"}) {
                Long until = dimLocks.get(d);
                // until is read before locked() may remove it; the remaining time is used only
                // when locked() still says true, so the value is never a cleared entry.
                lines.add("§8- §f" + (d.equals("nether") ? "Nether" : "End") + "§8: "
                    + (locked(d) ? "§clocked" + (until != -1 ? " §7(" + Moderation.formatDuration(until - System.currentTimeMillis()) + " left)" : "") : "§aopen"));
            }
            NexusBridge.say(s, NexusBridge.PREFIX + "Dimension Lock\n" + String.join("\n", lines));
            return;
        }
        String dim = args[0].toLowerCase(Locale.ROOT);
        if (!dim.equals("nether") && !dim.equals("end")) {
            NexusBridge.say(s, NexusBridge.PREFIX + NexusBridge.ERR + "Unknown dimension: " + NexusBridge.HI + args[0] + "§c. Use nether or end.");
            return;
        }
        // no on/off word -> flip it
        Boolean on = args.length > 1 ? onOff(args[1]) : null;
        // Without an on/off word, the lock state is switched. Because a duration is only read from
        // the third token, "dimlock nether 30m" switches the state and sets no time.
        boolean lock = on == null ? !locked(dim) : on;
        // Only parsed when a third token exists. An unparsable value becomes -1, so the lock has
        // no end time.
        Long secs = args.length > 2 ? Moderation.parseDuration(args[2]) : Long.valueOf(-1L);
        secs = (secs == null) ? -1L : secs;

        // Example: secs 1800 at now T gives until T + 1,800,000 ms. Unlocking gives 0, matching
        // the "open" value the constructor skips.
        long until = !lock ? 0L : (secs == -1L ? -1L : System.currentTimeMillis() + secs * 1000);
        if (lock) dimLocks.put(dim, until); else dimLocks.remove(dim);
        // The config mirrors the map: the unlock time when locking, or the key removed when
        // opening. It is saved straight away so the state survives a restart.
        plugin.getConfig().set("dimlock." + dim, lock ? until : null);
        plugin.saveConfig();

        String name = dim.equals("nether") ? "Nether" : "End";
        NexusBridge.say(s, NexusBridge.PREFIX + "The " + name + " is now "
            + (lock ? "§clocked" + (secs != -1 ? "§e for " + NexusBridge.HI + Moderation.formatDuration(secs * 1000) + "§e, then it opens by itself" : "") : "§aopen") + "§e.");
    }

    /**
     * Maps the target world's environment to a lock key. The overworld and any other environment
     * give null, as does a dimension that is not locked right now.
     */
    private String lockedFor(World to) {
        if (to == null) return null;
        String dim = to.getEnvironment() == World.Environment.NETHER ? "nether"
            : to.getEnvironment() == World.Environment.THE_END ? "end" : null;
        return dim != null && locked(dim) ? dim : null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) {
        // A portal event without a destination gives a null world, which lockedFor treats as not
        // locked.
        World to = e.getTo() == null ? null : e.getTo().getWorld();
        String dim = lockedFor(to);
        // Admins pass silently. Everyone else has the portal trip cancelled and is told which
        // dimension is closed.
        if (dim == null || NexusBridge.isAdmin(e.getPlayer())) return;
        e.setCancelled(true);
        NexusBridge.say(e.getPlayer(), NexusBridge.PREFIX + NexusBridge.ERR + "The " + (dim.equals("nether") ? "Nether" : "End") + " is locked right now.");
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // Teleports caused by commands or plugins are let through, so only other causes, such as
        // portal or ender-pearl moves, are checked here.
        if (e.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND
            || e.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) return;
        // Moves within the same world never cross into a locked dimension, so they return early.
        if (e.getFrom().getWorld() == (e.getTo() == null ? null : e.getTo().getWorld())) return;
        World to = e.getTo() == null ? null : e.getTo().getWorld();
        String dim = lockedFor(to);
        if (dim == null || NexusBridge.isAdmin(e.getPlayer())) return;
        e.setCancelled(true);
        NexusBridge.say(e.getPlayer(), NexusBridge.PREFIX + NexusBridge.ERR + "The " + (dim.equals("nether") ? "Nether" : "End") + " is locked right now.");
    }


    /* ---------- proximity voice menu (/nexus voice, vlist, vmic, ...) + staff (voicemute, voicedeafen) ---------- */

    private void voiceCommand(CommandSender s, String cmd, String[] args) {
        // Voice commands act for the sending player, so console and other senders are refused
        // here, before any other check.
        if (!(s instanceof Player me)) { NexusBridge.say(s, NexusBridge.PREFIX + NexusBridge.ERR + "Only players can use voice commands."); return; }
        // Every voice path, the menus included, needs the Nexus connection, so the check runs
        // before the switch.
        if (!plugin.online()) { NexusBridge.say(me, NexusBridge.PREFIX + NexusBridge.ERR + "Proximity voice is unavailable right now: this server isn't connected to Nexus."); return; }
        // Request map handed to Groups. action picks the operation and the optional keys (on,
        // target, percent, range) carry its arguments. An absent on means no explicit choice was
        // made.
        Map<String, Object> body = new HashMap<>();
        switch (cmd) {
            case "voice" -> { voiceMenu.open(me); return; } // interactive menu
            case "vlist" -> { voiceMenu.list(me); return; }
            case "vmic" -> {                  // turn your mic off/on
                body.put("action", "selfmute");
                Boolean on = onOff(args.length > 0 ? args[0] : null);
                if (on != null) body.put("on", !on); // body's "on" = muted; "vmic on" (mic on) -> muted false
            }
            case "vdeafen" -> {                   // deafen yourself
                body.put("action", "selfdeaf");
                Boolean on = onOff(args.length > 0 ? args[0] : null);
                if (on != null) body.put("on", on);
            }
            case "vvolume" -> {               // how loud you hear a player (or everyone)
                if (args.length == 0) { body.put("action", "pvols"); break; } // no options: the volumes you've set
                body.put("action", "pvol");
                body.put("target", args[0]);
                if (args.length > 1) {
                    // A trailing percent sign is allowed, so "150%" becomes 150.0. The 0-200 range
                    // in the usage text is not checked here, and a target with no value is sent
                    // without percent.
                    try { body.put("percent", Double.parseDouble(args[1].replace("%", ""))); }
                    catch (NumberFormatException e) { NexusBridge.say(me, NexusBridge.PREFIX + NexusBridge.ERR + "Usage: /nexus vvolume <player|all> <0-200>"); return; }
                }
            }
            case "vmute" -> {                 // mute for me only
                if (args.length == 0) { body.put("action", "pmutes"); break; } // no player: who you've muted
                body.put("action", "pmute");
                body.put("target", args[0]);
                Boolean on = onOff(args.length > 1 ? args[1] : null);
                if (on != null) body.put("on", on);
            }
            case "vrange" -> {                   // how far voice reaches here
                // see it: anyone | change it: Nexus admin
                body.put("action", "vrange");
                // With no value, any player may read the range. A value is only accepted from a
                // Nexus admin, and it is sent as typed, not parsed.
                if (args.length > 0) {
                    if (!NexusBridge.isAdmin(me)) { NexusBridge.say(me, NexusBridge.PREFIX + NexusBridge.ERR + "Only Nexus admins can change the hearing distance."); return; }
                    body.put("range", args[0]);
                } // no value: just show it
            }
            case "voicemute", "voicedeafen" -> {  // staff: muted or deafened for everyone
                if (args.length == 0) { usage(s, cmd + " <player> [on|off]"); return; }
                body.put("action", cmd.equals("voicemute") ? "smute" : "sdeafen");
                body.put("target", args[0]);
                Boolean on = onOff(args.length > 1 ? args[1] : null);
                if (on != null) body.put("on", on);
            }
            default -> { NexusBridge.say(me, NexusBridge.PREFIX + NexusBridge.ERR + "Unknown command. Type §f/nexus help§c."); return; }
        }
        // Reached only by the request-building branches. The menu branches, usage errors and
        // unknown names have all returned before this point.
        groups.run(me, body);
    }

    private static String jsonString(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private static OfflinePlayer offline(String name) {
        return Bukkit.getOfflinePlayerIfCached(name);
    }
}
