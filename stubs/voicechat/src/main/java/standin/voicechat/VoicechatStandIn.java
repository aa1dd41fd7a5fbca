/*
 * Stand-in for the Simple Voice Chat plugin (name "voicechat"): offers BukkitVoicechatService on load, starts its
 * voice server on enable (distance from plugins/voicechat/voicechat-server.properties, max_voice_distance,
 * default 48), adds the `voice` console verb, and gives tests static access to the same actions.
 */
package standin.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.paper.StandInServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

public final class VoicechatStandIn extends JavaPlugin implements Listener {
    /** What `voice <name> talk` sends: a short Opus frame. */
    static final byte[] FRAME = {(byte) 0xF8, (byte) 0xFF, (byte) 0xFE};

    private static VoiceServer voice;

    // --- test handle (call on the server thread, e.g. between StandInServer.tick calls) ---

    /** The voice server's api (the VoicechatServerApi plugins get), or null before the plugin loaded. */
    public static VoiceServer api() {
        return voice;
    }

    /** The voice server stops and starts again, as when Simple Voice Chat reloads. */
    public static void restart() {
        voice.stop();
        voice.start(voice.getVoiceChatDistance());
    }

    /** mod: the player's voice chat connects (events fire); else a connection without the mod, not connected. */
    public static VoiceConnection connect(Player player, boolean mod) {
        return voice.connect(player, mod);
    }

    /** False if the player was not connected. */
    public static boolean disconnect(Player player) {
        return voice.disconnect(player);
    }

    /** The player turns their voice chat off or on (PlayerStateChangedEvent); false without a connection. */
    public static boolean setDisabled(Player player, boolean disabled) {
        VoiceConnection c = connection(player);
        if (c == null) return false;
        c.setDisabled(disabled);
        return true;
    }

    /** One microphone packet; false if the player cannot talk (no mod, not connected or disabled) or it was cancelled. */
    public static boolean talk(Player player, byte[] opus) {
        VoiceConnection c = connection(player);
        if (c == null || !c.isInstalled() || !c.isConnected() || c.isDisabled()) return false;
        return voice.talk(c, opus);
    }

    /** A group made in the voice chat menu (its maker is put in it); null without the mod or if cancelled. */
    public static VoiceGroup createGroup(Player player, String name, String password) {
        VoiceConnection c = connection(player);
        return c == null || !c.isInstalled() ? null : voice.createGroup(c, name, password);
    }

    /** Joins the group of that name (any case) in the menu; false without the mod or group, or if cancelled. */
    public static boolean joinGroup(Player player, String name) {
        VoiceConnection c = connection(player);
        VoiceGroup g = voice.groupNamed(name);
        return c != null && c.isInstalled() && g != null && voice.moveTo(c, g);
    }

    /** Leaves the player's group in the menu; false without the mod, if in none, or if cancelled. */
    public static boolean leaveGroup(Player player) {
        VoiceConnection c = connection(player);
        return c != null && c.isInstalled() && c.group != null && voice.moveTo(c, null);
    }

    /** Every audio channel plugins made, oldest first, with what each received. */
    public static List<VoiceChannel> channels() {
        return voice.channels();
    }

    private static VoiceConnection connection(Player player) {
        return (VoiceConnection) voice.getConnectionOf(player.getUniqueId());
    }

    // --- plugin ---

    @Override
    public void onLoad() {
        voice = new VoiceServer();
        getServer().getServicesManager().register(BukkitVoicechatService.class, voice, this, ServicePriority.Normal);
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        ((StandInServer) getServer()).verb("voice",
                "<name> connect [nomod] | disconnect | disable | enable | talk [n] | group create <gname> [password]"
                        + " | group join <gname> | group leave;  voice channels", this::verb);
        voice.start(distance());
    }

    @Override
    public void onDisable() {
        voice.stop();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        voice.quit(event.getPlayer());
    }

    private double distance() {
        Properties p = new Properties();
        File file = new File(getDataFolder(), "voicechat-server.properties");
        if (file.exists()) {
            try (Reader r = new FileReader(file)) {
                p.load(r);
            } catch (IOException e) {
                getLogger().warning("Couldn't read " + file + ": " + e);
            }
        }
        return Double.parseDouble(p.getProperty("max_voice_distance", "48").trim());
    }

    // --- console verb ---

    private void verb(String[] a) {
        if (a.length == 1 && a[0].equals("channels")) {
            if (voice.channels().isEmpty()) say("no audio channels");
            for (VoiceChannel c : voice.channels()) say(c.describe());
            return;
        }
        if (a.length < 2) {
            say("usage: voice <name> connect [nomod]|disconnect|disable|enable|talk [n]|group ...  or  voice channels");
            return;
        }
        Player p = Bukkit.getPlayerExact(a[0]);
        if (p == null) {
            say("no player " + a[0] + " online");
            return;
        }
        String n = p.getName();
        boolean nomod = a.length > 2 && a[2].equals("nomod");
        switch (a[1]) {
            case "connect" -> {
                connect(p, !nomod);
                say(n + (nomod ? " has a voice chat connection without the mod" : " connected to voice chat"));
            }
            case "disconnect" -> say(n + (disconnect(p) ? " disconnected from voice chat" : " is not connected"));
            case "disable", "enable" -> say(setDisabled(p, a[1].equals("disable"))
                    ? n + " " + a[1] + "d voice chat" : n + " has no voice chat connection");
            case "talk" -> {
                int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                int sent = 0;
                for (int i = 0; i < count; i++) {
                    if (talk(p, FRAME)) sent++;
                }
                say(n + " sent " + sent + " of " + count + " microphone packet(s)");
            }
            case "group" -> group(p, a);
            default -> say("unknown voice action " + a[1]);
        }
    }

    private void group(Player p, String[] a) {
        String n = p.getName();
        String what = a.length > 2 ? a[2] : "";
        VoiceConnection c = connection(p);
        if (c == null || !c.isInstalled()) {
            say(n + " has no voice chat mod, so no group menu");
        } else if (what.equals("create") && a.length > 3) {
            VoiceGroup g = createGroup(p, a[3], a.length > 4 ? a[4] : null);
            say(g != null ? n + " created group " + g.getName() : n + " creating group " + a[3] + " was cancelled");
        } else if (what.equals("join") && a.length > 3) {
            if (voice.groupNamed(a[3]) == null) say("no group " + a[3]);
            else say(joinGroup(p, a[3]) ? n + " joined group " + a[3] : n + " joining group " + a[3] + " was cancelled");
        } else if (what.equals("leave")) {
            String from = c.group == null ? null : c.group.getName();
            if (from == null) say(n + " is in no group");
            else say(leaveGroup(p) ? n + " left group " + from : n + " leaving group " + from + " was cancelled");
        } else {
            say("usage: voice <name> group create <gname> [password] | join <gname> | leave");
        }
    }

    private void say(String line) {
        ((StandInServer) getServer()).print("[voice] " + line);
    }
}
