/*
 * Runs as a Paper plugin that ties the server to the Nexus backend. onEnable checks for Simple
 * Voice Chat, builds the helper objects, registers listeners and opens a BackendLink; repeating
 * tasks then push player lists and positions out, while onText and onAudio take Nexus messages in
 * and hand them to the voice, HUD, group and setup helpers. Connection state lives in link,
 * status, pairCode and licensed, and connect() is the one place that tears it down and rebuilds it
 * whenever the license, config or server name changes. With no license the link waits in setup
 * until a pair.done message delivers a token, which paired() saves before connecting again. The
 * same class answers /nexus, /link, /group, /skin and /voice, and their tab completion.
 */
package stream.nexusv2.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Connects this server to Nexus: Simple Voice Chat, player positions, setup and the /nexus commands.
 */
public final class NexusBridge extends JavaPlugin implements Listener, BackendLink.Handler, TabCompleter {

    /**
     * §u is not a standard legacy code, so PREFIX only renders as intended when it goes through
     * text() or say(), which swap §u (and §g in HI) for hex colours before parsing.
     */
    static final String PREFIX = "§8[§uNexus§8] §e";
    static final String ERR = "§c";
    static final String HI = "§g";

    /**
     * Parses § codes including hex colours written as §x followed by six §-prefixed digits, which
     * is exactly the form text() substitutes for §u and §g.
     */
    private static final LegacyComponentSerializer LEGACY =
        LegacyComponentSerializer.builder().character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    /**
     * Minimum gap between two code requests from one player, shared by /link (linkAsked) and /skin
     * (skinAsked); a second request inside ten seconds only gets a wait message and nothing is
     * sent to Nexus.
     */
    private static final long LINK_COOLDOWN_MS = 10_000L;
    /** Legacy text to a component; the custom codes §u and §g become the Nexus hex colours. */
    static Component text(String legacy) {
        // The replacements must run before deserialization because the serializer has no meaning
        // for §u or §g; after the swap it only sees the §x hex form it was built to read.
        return LEGACY.deserialize(legacy
            .replace("§u", "§x§9§a§5§c§c§6")
            .replace("§g", "§x§d§d§d§6§0§5")
            );
    }

    static void say(CommandSender to, String legacy) {
        to.sendMessage(text(legacy));
    }

    private final Gson gson = new Gson();
    /**
     * The helper objects below are created in onEnable and stay null if Simple Voice Chat is
     * missing and the plugin disables itself early, which is why onDisable null-checks each one.
     */
    private VoiceBridge voice;
    private BedrockHud hud;
    private NametagIcons nametags;
    /**
     * Repeating task handles are kept only so onDisable can cancel them.
     */
    private BukkitTask nametagTask;
    private Groups groups;
    private SvcGroups svcGroups;
    private BukkitTask svcGroupTask;
    private Moderation moderation;
    private NexusServer server;
    private VoiceMenu voiceMenu;
    private AdminCommands admin;
    /** The running plugin. */
    private static NexusBridge INSTANCE;
    /** When each player last asked for a skin code. */
    private final Map<UUID, Long> skinAsked = new HashMap<>();
    /**
     * Current backend connection, or null before onEnable reaches connect() and after
     * disconnectAll; callers that need a non-null value go through link().
     */
    private BackendLink link;
    private BukkitTask positions;
    private BukkitTask hudTask;
    /**
     * True when a plugin named floodgate is loaded at enable time; every Bedrock check and
     * bedrockPlayers() short-circuits to false or empty without it.
     */
    private boolean floodgate;

    /**
     * Returns null until onEnable has passed the Simple Voice Chat check.
     */
    static NexusBridge instance() {
        return INSTANCE;
    }

    NexusServer server() {
        return server;
    }

    /**
     * True only when the NexusServer exists and reports ready, so it is false both before onEnable
     * and while no license is set.
     */
    boolean serverOnline() {
        return server != null && server.ready();
    }

    /** Live state for /nexus status. */
    private volatile String status = "starting";
    /**
     * Hearing distance in blocks taken from the welcome message; /nexus status shows 32 until one
     * arrives.
     */
    private volatile int range = 32;
    /** Setup code from Nexus, shown in the console and by /nexus setup. */
    private volatile String pairCode;
    /**
     * Wall-clock milliseconds at which pairCode stops working, computed in onText from the minutes
     * Nexus sends.
     */
    private volatile long pairExpires;
    /** /java connect requests, answered in-game with /nexus accept or deny. */
    private final JavaSetup javaSetup = new JavaSetup(this);
    /** Whether a Nexus license is configured. */
    private volatile boolean licensed;
    /** Voice-chat player name to online player, kept up to date as players join and leave. */
    private final Map<String, UUID> byVoiceName = new ConcurrentHashMap<>();
    /** When each player last asked for a voice code. */
    private final Map<UUID, Long> linkAsked = new HashMap<>();
    /**
     * JSON of the last player list sent by tick(); clearing it (on join, quit and link open)
     * forces the next tick to send the list again even if it is unchanged.
     */
    private String lastPlayers = "";
    /**
     * When tick() last sent the player list, used to resend it at least every ten seconds.
     */
    private long playersSentAt;

    @Override
    public void onLoad() {
        // Writes the bundled config.yml only if none exists, so the file is in place before
        // VoicePort.apply runs during load.
        saveDefaultConfig();
        VoicePort.apply(this);
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Checked once; a Floodgate installed or removed later is not noticed until the plugin is
        // enabled again.
        floodgate = getServer().getPluginManager().getPlugin("floodgate") != null;

        BukkitVoicechatService service = getServer().getServicesManager()
            .load(BukkitVoicechatService.class);
        // Without the Simple Voice Chat service nothing else can work, so the plugin disables
        // itself and returns before any helper, task or link is created.
        if (service == null) {
            getLogger().severe("Simple Voice Chat isn't installed (or failed to start). Nexus Bridge needs it: get the Bukkit/Paper build of Simple Voice Chat.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        voice = new VoiceBridge(this);
        // The VoiceBridge is registered with Simple Voice Chat before anything else is built,
        // since SvcGroups and the repeating tasks below take it as a dependency.
        service.registerPlugin(voice);

        hud = new BedrockHud(this);
        // hudMode turns any unknown or missing config value into "both" before it reaches the HUD.
        hud.setMode(hudMode(getConfig().getString("hud", "both")));

        groups = new Groups(this, floodgate);
        svcGroups = new SvcGroups(this, voice, hud);
        // VoiceBridge and SvcGroups refer to each other, so the groups are handed to voice only
        // after both exist.
        voice.setGroups(svcGroups);
        // Set before Moderation is constructed so isAdmin can already see this plugin; op status
        // from Moderation counts only once moderation is assigned on the next line.
        INSTANCE = this;
        moderation = new Moderation(this);
        server = new NexusServer(this, moderation);

        voiceMenu = new VoiceMenu(this, groups, floodgate);
        admin = new AdminCommands(this, moderation, groups, voiceMenu);

        // The Geyser pack is only useful to Bedrock players, so it is installed only when
        // Floodgate is present.
        if (floodgate) installGeyserPack();

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(moderation, this);
        getServer().getPluginManager().registerEvents(admin, this);

        // Seeds the voice-name lookup with players already online, as after a plugin reload,
        // because onJoin does not fire for them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            byVoiceName.put(voiceName(p).toLowerCase(Locale.ROOT), p.getUniqueId());
        }

        // Connecting before the tasks start is harmless: tick() returns early until the link is
        // open and out of setup.
        connect();

        // Position interval in ticks, never below 5; a configured 3 becomes 5 (four updates a
        // second at 20 ticks per second) and the default is 10, with the first run 40 ticks after
        // enable.
        long every = Math.max(5, getConfig().getLong("position-interval", 10));
        positions = Bukkit.getScheduler().runTaskTimer(this, this::tick, 40L, every);
        // The HUD updates every tick from one second in, nametags every 10 ticks from two seconds,
        // and voice-chat groups every 40 ticks from three seconds, so they start in that order.
        hudTask = Bukkit.getScheduler().runTaskTimer(this, () -> hud.tick(bedrockPlayers()), 20L, 1L);
        nametags = new NametagIcons(this, hud);
        nametagTask = Bukkit.getScheduler().runTaskTimer(this, () -> nametags.tick(bedrockPlayers()), 40L, 10L);
        svcGroupTask = Bukkit.getScheduler().runTaskTimer(this, svcGroups::apply, 60L, 40L);

        getLogger().info("Nexus Bridge enabled" + (floodgate ? " (Floodgate found: Bedrock players use their gamertag on Nexus)" : "") + ".");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled before the link closes so no tick sends through a closing link, and
        // voice groups are removed while the voice side still exists.
        if (positions != null) positions.cancel();
        if (hudTask != null) hudTask.cancel();
        if (nametagTask != null) nametagTask.cancel();
        if (svcGroupTask != null) svcGroupTask.cancel();
        if (svcGroups != null) svcGroups.removeAll();
        if (link != null) link.close();
        if (server != null) server.stop();
    }

    /** Stand-in returned by link() while there is no connection, so callers never need a null check. */
    private final BackendLink offline = new BackendLink(URI.create("ws://127.0.0.1"), "", "", this);

    Groups groups() {
        return groups;
    }

    BackendLink link() {
        // Reads the field once so the null check and the returned value see the same link even if
        // connect() swaps it meanwhile.
        BackendLink l = link;
        return l != null ? l : offline;
    }

    private void connect() {
        // Every call starts from a clean state: old link closed, voice state cleared, setup code
        // and pending /java connect requests dropped, and the license read again from config.yml.
        if (link != null) link.close();
        voice.clear();
        String license = getConfig().getString("license", "").trim();
        // Clearing the code makes setupMessage show "Getting a setup code" until a fresh pair.code
        // message arrives.
        pairCode = null;
        licensed = !license.isEmpty();
        javaSetup.clear();
        URI uri;
        // URI.create throws IllegalArgumentException for malformed text; in that case status is
        // set and the method returns without starting a new link.
        try {
            uri = URI.create(getConfig().getString("backend", "wss://panel.example/bridge/ws"));
        } catch (IllegalArgumentException e) {
            status = "bad backend address";
            getLogger().severe("'backend' in config.yml isn't a valid address.");
            return;
        }
        status = license.isEmpty() ? "setting up: waiting for a setup code" : "connecting";
        // A new BackendLink is created on every call, carrying the current server name; the
        // previous one was closed above.
        link = new BackendLink(uri, license, serverName(), this);
        link.start();
        // The NexusServer connection runs only while a license is set, against the separate
        // server-backend address; an empty license stops it.
        if (server != null) {
            if (license.isEmpty()) {
                server.stop();
            } else {
                try {
                    server.start(license, URI.create(getConfig().getString("server-backend", "ws://203.0.113.10:25763")));
                } catch (IllegalArgumentException e) {
                    getLogger().severe("'server-backend' in config.yml isn't a valid address.");
                }
            }
        }
    }

    void reconnectAll() {
        connect();
    }

    /**
     * Setting link to null makes /nexus retry call connect() instead of retryNow() on a closed
     * link.
     */
    void disconnectAll() {
        if (link != null) link.close();
        link = null;
        if (server != null) server.stop();
        status = "disconnected (/nexus connect)";
        hud.clear();
    }

    /** Saves a new server name and tells Nexus about it. */
    void setServerName(String name) {
        // The name is saved before sendHello so serverName() already returns the new value in the
        // hello.
        getConfig().set("server-name", name);
        saveConfig();
        // The hello goes out only on an open link that has left setup, matching the condition in
        // online().
        if (link != null && link.isOpen() && !pairing()) {
            sendHello();
        }
        // Reconnect so the Nexus server connection picks up the new name.
        if (server != null && server.ready()) {
            connect();
        }
    }

    /**
     * The config mirrored to the Nexus panel: the command prefix and a general section.
     */
    Map<String, Object> mirroredConfig() {
        // LinkedHashMap keeps insertion order, so Gson writes serverName, platform, hud,
        // matchSvcDistance and appealMessage in that order.
        Map<String, Object> general = new LinkedHashMap<>();
        general.put("serverName", serverName());
        general.put("platform", "java");
        general.put("hud", getConfig().getString("hud", "both"));
        general.put("matchSvcDistance", getConfig().getBoolean("match-svc-distance", true));
        general.put("appealMessage", getConfig().getString("appeal-message", "Appeal in the Nexus Discord."));
        Map<String, Object> cfg = new LinkedHashMap<>();
        cfg.put("prefix", "/nexus ");
        cfg.put("general", general);
        return cfg;
    }

    /**
     * Applies config changes from the panel. Each update names its key by the second element of its path (or the only one); config.yml is saved afterwards.
     */
    void applyConfigUpdates(JsonArray updates) {
        // Entries that are not objects, or have no array path, are skipped without error.
        for (JsonElement el : updates) {
            if (!el.isJsonObject()) continue;
            JsonObject u = el.getAsJsonObject();
            if (!u.has("path") || !u.get("path").isJsonArray()) continue;
            JsonArray path = u.getAsJsonArray("path");
            // A path of ["general","hud"] gives key "hud", ["hud"] also gives "hud", and an empty
            // path gives "", which falls through to the default case and is ignored.
            String key = path.size() >= 2 ? path.get(1).getAsString()
                : path.size() == 1 ? path.get(0).getAsString() : "";
            JsonElement v = u.get("value");
            switch (key) {
                // setServerName saves config.yml itself and may reconnect before the rest of the
                // updates are applied.
                case "serverName" -> setServerName(v.getAsString());
                case "hud" -> {
                    String m = hudMode(v.getAsString());
                    // The panel value is sanitised first, so an unknown mode such as "loud" is
                    // stored and applied as "both".
                    hud.setMode(m);
                    getConfig().set("hud", m);
                }
                case "matchSvcDistance" -> getConfig().set("match-svc-distance", v.getAsBoolean());
                case "appealMessage" -> getConfig().set("appeal-message", v.getAsString());
                default -> {
                }
            }
        }
        // One save covers every update in the batch, including unknown keys that changed nothing.
        saveConfig();
    }

    String serverName() {
        // A missing or blank server-name falls back to "Java server", the name used in the hello
        // and the panel config.
        String name = getConfig().getString("server-name", "").trim();
        return name.isEmpty() ? "Java server" : name;
    }

    boolean hasLicense() {
        return licensed;
    }

    /**
     * The license was released from Discord: forget it, tell staff and start the setup again.
     */
    private void released(String by) {
        // The license is cleared and saved before connect(), so the reconnect finds no license and
        // starts the setup flow.
        getConfig().set("license", "");
        saveConfig();
        // by already has every § removed in onText, so a name sent by Nexus cannot inject colour
        // codes into the staff message.
        staff(PREFIX + "Disconnected from Discord" + (by.isEmpty() ? "" : " by §f" + by + "§e")
            + "§8. " + "§7To connect it again: §f/java connect§7 in Discord.");
        hud.clear();
        // Group and HUD state from the released license is cleared before reconnecting.
        svcGroups.clear();
        connect();
    }

    /**
     * Reads link once so the null check and isPairing apply to the same object.
     */
    private boolean pairing() {
        BackendLink l = link;
        return l != null && l.isPairing();
    }

    private Component setupMessage() {
        String code = pairCode;
        if (code == null) {
            return text(PREFIX + "Getting a setup code§8...");
        }
        // Whole minutes left, never below 1: 5 min 30 s left shows 5, 90 s shows 1, and an already
        // expired code also shows 1.
        long left = Math.max(1, (pairExpires - System.currentTimeMillis()) / 60000);
        // The /setup command is clickable and copies itself to the clipboard so it can be pasted
        // into Discord.
        return text(PREFIX + "Connect this server to Nexus§8: "
            + "§7in your Discord server with the Nexus bot, type ")
            .append(text("§b/setup pair code:" + code)
                .clickEvent(ClickEvent.copyToClipboard("/setup pair code:" + code))
                .hoverEvent(HoverEvent.showText(Component.text("Click to copy"))))
            .append(text(" §8(" + left + " min)§7. "
                + "Easier: §f/java connect§7 there with this server's "
                + "address, then type its number here. Or type §f/nexus token <key>"
                + "§7 if you have a key."));
    }

    /**
     * Scheduled on the server thread from onText; does nothing until a code has arrived, then logs
     * the steps to the console and shows the setup message to every online admin.
     */
    private void announceSetup() {
        String code = pairCode;
        if (code == null) {
            return;
        }
        getLogger().info("==================================================================");
        getLogger().info(" Connect this server to Nexus (no key to copy):");
        getLogger().info("   In Discord, with the Nexus bot, type:");
        getLogger().info("   /java connect address:<the address players join with>");
        getLogger().info("   (or, if it doesn't find this server: /setup pair code:" + code + ")");
        getLogger().info(" The license arrives here by itself and is saved to config.yml.");
        getLogger().info("==================================================================");
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isAdmin(p)) {
                p.sendMessage(setupMessage());
            }
        }
    }

    /** Stores a license, tells the admins and connects with it. */
    private void paired(String token, String label) {
        // Saved before connect() so the reconnect reads the new license; /nexus token also comes
        // here with an empty label.
        getConfig().set("license", token);
        saveConfig();
        getLogger().info("License saved" + (label.isEmpty() ? "" : " (" + label + ")") + ". Connecting to Nexus.");
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isAdmin(p)) {
                say(p, PREFIX + "§aLicense saved" + (label.isEmpty() ? "" : " §8(§7" + label + "§8)") + "§a. Connecting to Nexus§8...");
            }
        }
        connect();
    }

    /** Nexus admins: players with nexus.admin or a Nexus op, and every non-player sender. */
    static boolean isAdmin(CommandSender s) {
        // The nexus.admin permission is checked first; otherwise only a Moderation op counts, and
        // while the plugin or Moderation is not set up that check is false.
        if (s instanceof Player p) {
            if (p.hasPermission("nexus.admin")) return true;
            NexusBridge b = INSTANCE;
            return b != null && b.moderation != null && b.moderation.isOp(p);
        }
        // Console and other non-player senders are always treated as admins.
        return true; // console and other non-player senders
    }

    /**
     * The voice-chat name for a player: the gamertag for Bedrock players, the username for Java players.
     */
    String voiceName(Player p) {
        // A Floodgate gamertag is used only when non-null and non-empty; otherwise the Java name
        // is used, and byVoiceName stores this value lowercased.
        if (floodgate) {
            String bedrock = FloodgateHook.bedrockName(p.getUniqueId());
            if (bedrock != null && !bedrock.isEmpty()) return bedrock;
        }
        return p.getName();
    }

    private boolean isBedrock(Player p) {
        // Any non-null Floodgate name counts as Bedrock here, even an empty one that voiceName
        // would skip.
        return floodgate && FloodgateHook.bedrockName(p.getUniqueId()) != null;
    }

    boolean online() {
        // Open link and not in setup; the same test gates skin codes, hello messages and /nexus
        // status.
        return link != null && link.isOpen() && !pairing();
    }

    boolean isBedrockPlayer(Player p) {
        return isBedrock(p);
    }

    /**
     * Asks Nexus for a skin upload code, at most once every ten seconds per player.
     */
    void skinCode(Player p) {
        // The cooldown is checked before the connection, but the time is stamped only after both
        // pass, so a request refused while offline does not start the cooldown.
        long now = System.currentTimeMillis();
        Long last = skinAsked.get(p.getUniqueId());
        if (last != null && now - last < LINK_COOLDOWN_MS) {
            say(p, PREFIX + ERR + "Please wait a few seconds before asking for another code.");
            return;
        }
        if (!online()) {
            say(p, PREFIX + Groups.UNREACHABLE);
            return;
        }
        skinAsked.put(p.getUniqueId(), now);
        // purpose "skin" marks the request; the reply comes back as a "code" message that showCode
        // sends down the skin branch.
        link.sendText(gson.toJson(Map.of("t", "link", "name", voiceName(p),
            "purpose", "skin")));
        say(p, PREFIX + "§7Getting your skin code...");
    }

    /**
     * Returns a new list on every call, and an empty one without Floodgate; the HUD task calls it
     * every tick.
     */
    private List<Player> bedrockPlayers() {
        List<Player> out = new ArrayList<>();
        if (!floodgate) return out;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isBedrock(p)) out.add(p);
        }
        return out;
    }

    private static String hudMode(String m) {
        // " Title " becomes "title", while null or anything outside the four modes becomes "both".
        String v = m == null ? "" : m.trim().toLowerCase(Locale.ROOT);
        return List.of("both", "title", "actionbar", "off").contains(v) ? v : "both";
    }

    /**
     * Copy the bundled resource pack for Bedrock players into Geyser's pack folder, unless an identical copy is already there. Geyser only loads new packs on startup, so a new install needs a restart.
     */
    private void installGeyserPack() {
        // Controlled by install-geyser-pack (default true) and skipped when no plugin named
        // Geyser-Spigot is loaded.
        if (!getConfig().getBoolean("install-geyser-pack", true)) return;
        Plugin geyser = getServer().getPluginManager().getPlugin("Geyser-Spigot");
        if (geyser == null) return;
        File dir = new File(geyser.getDataFolder(), "packs");
        File target = new File(dir, "NexusV2Resources.mcpack");
        // The pack is read from the plugin jar; if it is not bundled the method returns quietly.
        try (InputStream in = getResource("nexus-resources.mcpack")) {
            if (in == null) return;
            byte[] pack = in.readAllBytes();
            // Comparing the bytes avoids rewriting an identical file, so the restart notice
            // appears only when the pack is new or different.
            if (target.exists() && Arrays.equals(Files.readAllBytes(target.toPath()), pack)) return;
            dir.mkdirs();
            Files.write(target.toPath(), pack);
            getLogger().info("Installed the Nexus resource pack for Bedrock players into Geyser (" + target.getPath() + "). Restart the server once so Geyser loads it.");
            // The admin notice is delayed 100 ticks (about five seconds) so admins already online
            // see it after startup.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (isAdmin(p)) {
                        say(p, PREFIX + "§eThe Nexus resource pack for Bedrock players was installed into Geyser§8. §7Restart the server once so Geyser loads it.");
                    }
                }
            }, 100L);
        } catch (Exception e) {
            getLogger().warning("Couldn't install the Nexus resource pack into Geyser: " + e.getMessage());
        }
    }

    Player playerByVoiceName(String name) {
        // Lookup is case-insensitive through the lowercased key, and a player who has gone offline
        // yields null from Bukkit.getPlayer.
        UUID id = byVoiceName.get(name.toLowerCase(Locale.ROOT));
        return id != null ? Bukkit.getPlayer(id) : null;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // A later player with the same lowercased voice name overwrites the entry.
        byVoiceName.put(voiceName(p).toLowerCase(Locale.ROOT), p.getUniqueId());
        // Forces the next tick to send the player list, so Nexus learns of the join at once.
        lastPlayers = "";
        hud.joined(p);
        if (nametags != null) nametags.fresh(p);
        server.join(p);
        /*
         * While setup is waiting, show admins the setup code.
         */
        if (pairing() && isAdmin(p)) {
            // Sent after 60 ticks and checked again then, because the player may have left or
            // setup may have finished in between.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (p.isOnline() && pairing()) {
                    p.sendMessage(setupMessage());
                    javaSetup.show(p);
                }
            }, 60L);
            // Returning here means an admin who joins during setup gets the setup message instead
            // of the Bedrock voice hint.
            return;
        }
        // The Bedrock hint is shown only when the link is open at join time, 100 ticks later, if
        // the player is still online.
        if (isBedrock(p) && link != null && link.isOpen()) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (p.isOnline()) {
                    say(p, "§8[§uNexus§8] §7Proximity voice chat is on here: hear players near you. "
                        + "Type §e/nexus link§7 for your code and enter it on the voice page or in Discord."
                        );
                }
            }, 100L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // The two-argument remove deletes the entry only if it still points to this player, so
        // another player now holding the same name keeps it.
        byVoiceName.remove(voiceName(p).toLowerCase(Locale.ROOT), p.getUniqueId());
        // The /link cooldown resets when the player leaves.
        linkAsked.remove(p.getUniqueId());
        lastPlayers = "";
        hud.forget(p);
        if (nametags != null) nametags.forget(p);
        server.leave(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        server.chat(event.getPlayer(), PlainTextComponentSerializer
            .plainText().serialize(event.message()));
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // A respawn or world change resets the player's HUD state and drops their nametag state so
        // both are rebuilt for the new situation.
        hud.fresh(event.getPlayer());
        if (nametags != null) nametags.forget(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        hud.fresh(event.getPlayer());
        if (nametags != null) nametags.forget(event.getPlayer());
    }

    private static String device(Player p, boolean bedrock) {
        // Java players always report "desktop"; for Bedrock the Floodgate value may be null, and
        // callers then leave the device key out.
        return bedrock ? FloodgateHook.device(p.getUniqueId()) : "desktop";
    }

    /**
     * Sends the player list (when it changes, or every ten seconds) and everyone's position to Nexus.
     */
    private void tick() {
        // Skips the whole update while the link is missing, closed or in setup, so nothing is
        // queued during those times.
        BackendLink l = link;
        if (l == null || !l.isOpen() || pairing()) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        List<Object[]> pos = new ArrayList<>();
        List<World> worlds = Bukkit.getWorlds();
        for (Player p : Bukkit.getOnlinePlayers()) {
            String name = voiceName(p);
            Map<String, Object> row = new HashMap<>();
            row.put("name", name);
            row.put("uuid", p.getUniqueId().toString());
            boolean bedrock = isBedrock(p);
            row.put("bedrock", bedrock);
            String device = device(p, bedrock);
            if (device != null) {
                row.put("device", device);
            }
            list.add(row);
            Location loc = p.getLocation();
            // The dimension is the world's index in Bukkit.getWorlds(); a world not in that list
            // gives -1, which is raised to 0.
            int dim = Math.max(0, worlds.indexOf(loc.getWorld()));
            // Each row is name, x, y, z to one decimal, dimension index, yaw rounded to a whole
            // number, and 1 for operators or 0 otherwise.
            pos.add(new Object[]{name, round(loc.getX()), round(loc.getY()),round(loc.getZ()), dim, Math.round(loc.getYaw()),p.isOp() ? 1 : 0
            });
        }
        String players = gson.toJson(list);
        long now = System.currentTimeMillis();
        // Sent when the list JSON differs from the last one, or more than ten seconds after the
        // last send even if unchanged; positions below go out on every tick.
        if (!players.equals(lastPlayers) || now - playersSentAt > 10_000) {
            lastPlayers = players;
            playersSentAt = now;
            // The list is already JSON, so it is spliced into the message text instead of being
            // serialized again.
            l.sendText("{\"t\":\"players\",\"list\":" + players + "}");
        }
        l.sendText(gson.toJson(Map.of("t", "pos", "list", pos)));
        // About once a minute: prune stale voice connections.
        if (now % 60_000 < 600) {
            voice.prune();
        }
    }

    private static double round(double v) {
        // Rounds to one decimal: 12.345 becomes 123.45, rounds to 123, and gives 12.3.
        return Math.round(v * 10.0) / 10.0;
    }

    /**
     * Simple Voice Chat is ready: send the hello to Nexus again.
     */
    void svcReady() {
        // Scheduled on the server thread, and the hello is sent only if the link is open by then.
        Bukkit.getScheduler().runTask(this, () -> {
            if (link != null && link.isOpen()) {
                sendHello();
            }
        });
    }

    /**
     * Tells Nexus that a player connected to Simple Voice Chat.
     */
    void svcJoined(UUID uuid, boolean disabled) {
        Player p = Bukkit.getPlayer(uuid);
        // A player who is no longer online, or a missing link, means nothing is sent.
        if (p == null || link == null) {
            return;
        }
        link.sendText(gson.toJson(Map.of("t", "svc", "uuid", uuid.toString(), "name", voiceName(p), "on", true, "disabled", disabled)));
    }

    /**
     * Tells Nexus that a player left Simple Voice Chat.
     */
    void svcLeft(UUID uuid) {
        if (link == null) {
            return;
        }
        // A leave message carries an empty name and on=false; the UUID identifies the player.
        link.sendText(gson.toJson(Map.of("t", "svc", "uuid", uuid.toString(), "name", "", "on", false)));
    }

    /**
     * Tells Nexus that a player's Simple Voice Chat was disabled or enabled.
     */
    void svcState(UUID uuid, boolean disabled) {
        if (link == null) {
            return;
        }
        link.sendText(gson.toJson(Map.of("t", "svcstate", "uuid", uuid.toString(), "disabled", disabled)));
    }

    @Override
    public void onOpen() {
        // While in setup an open link is only the setup channel: status changes, but there is no
        // staff message, hello or player replay.
        if (pairing()) {
            status = "setting up: waiting for a setup code";
            return;
        }
        status = "connected";
        staff(PREFIX + "§a" + "Connected successfully" + "§8. "
            + "§7Proximity voice is on: Java players use Simple Voice Chat"
            + ", Bedrock players type §e/nexus link" + "§7.");
        // Hello, list reset and replay run on the server thread, after the staff message has been
        // scheduled.
        Bukkit.getScheduler().runTask(this, () -> {
            sendHello();
            // Clearing the cached list makes the first tick on the new link send the full player
            // list.
            lastPlayers = "";
            // Replay Java players who are already connected to Simple Voice Chat.
            for (Player p : Bukkit.getOnlinePlayers()) {
                VoicechatConnection c = voice.connectionOf(p.getUniqueId());
                // Simple Voice Chat connections made before the link opened are reported again,
                // Java players only, with their current disabled state.
                if (c != null && c.isInstalled() && c.isConnected() && !isBedrock(p)) {
                    svcJoined(p.getUniqueId(), c.isDisabled());
                }
            }
        });
    }

    /**
     * Tells Nexus this server's name, plugin version and voice distance settings.
     */
    private void sendHello() {
        // A mutable map is used because svcDistance is added only when the voice bridge reports a
        // positive distance.
        Map<String, Object> hello = new HashMap<>();
        hello.put("t", "hello");
        hello.put("server", serverName());
        hello.put("plugin", getPluginMeta().getVersion());
        hello.put("release", true);
        hello.put("matchDistance", getConfig().getBoolean("match-svc-distance", true));
        double d = voice.svcDistance();
        if (d > 0) hello.put("svcDistance", d);
        link.sendText(gson.toJson(hello));
    }

    /**
     * Sends a message to every online admin and to the console.
     */
    private void staff(String legacy) {
        // Scheduled on the server thread so link callbacks can call it directly; admins and the
        // console get the same text.
        Bukkit.getScheduler().runTask(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (isAdmin(p)) {
                    say(p, legacy);
                }
            }
            getServer().getConsoleSender().sendMessage(text(legacy));
        });
    }

    @Override
    public void onConnecting(int attempt) {
        // Reconnect attempts during setup produce no status change or staff message.
        if (pairing()) return; // quiet while setup is waiting
        status = "connecting";
        // The attempt counter is shown from the second attempt on, out of 5.
        staff(PREFIX + "§e" + "proximity voice " + "§c" + "isn't connected" + "§8,§e" + " trying to connect to "
            + "§a" + "Nexus " + "§e" + "server" + (attempt > 1 ? " §8(§7attempt " + attempt + "/5§8)" : "") + "§8...");
    }

    @Override
    public void onDown(String why, int code, int attempt, int retryIn) {
        // While setup is waiting, a dropped link only resets the setup state.
        if (pairing()) {
            pairCode = null;
            javaSetup.clear();
            // An expired setup code is expected; log anything else.
            if (!why.contains("pairing code expired")) getLogger().warning(why);
            status = "setting up: reconnecting";
            return;
        }
        status = why;
        // HUD and group state are cleared on the server thread because the link went down.
        Bukkit.getScheduler().runTask(this, () -> {
            hud.clear();
            svcGroups.clear();
        });
        // A negative retryIn means no retry is planned; 900 or more means the five quick attempts
        // are used up and the next try is 15 minutes away; anything else is a countdown, such as
        // 30 giving "Retrying in 30 seconds" and 1 giving "1 second".
        if (retryIn < 0) {
            staff(PREFIX + ERR + "Couldn't connect" + "§8: "
                + "§7" + why + "§8. " + "§e" + "Set a key with §f/nexus token <key>" + "§e" + ", connect from Discord with §f/nexus setup" + "§e" + ", or try again with §f/nexus retry" + "§e" + ".");
        } else if (retryIn >= 900) {
            staff(PREFIX + ERR + "Couldn't reach the Nexus backend after 5 attempts "
                + "§8(§7" + why + "§8). "
                + "§e" + "Trying again in 15 minutes " + "§8(§7or now: §f/nexus retry" + "§8)§e" + ".");
        } else {
            staff(PREFIX + ERR + "Connection failed" + "§8: "
                + "§7" + why + "§8. " + "§e" + "Retrying in "
                + "§a" + retryIn + "§e" + " second" + (retryIn == 1 ? "" : "s") + "§8...");
        }
    }

    @Override
    public void onAudio(byte[] frame) {
        // A frame is an 8-byte id followed by Opus data, so a frame of 8 bytes or fewer carries no
        // audio and is dropped.
        if (frame.length <= 8) return;
        ByteBuffer b = ByteBuffer.wrap(frame);
        // ByteBuffer reads big-endian by default; the id becomes 16 lowercase hex digits,
        // zero-padded, and a 20-byte frame leaves 12 bytes of Opus.
        String id = String.format("%016x", b.getLong());
        byte[] opus = new byte[frame.length - 8];
        b.get(opus);
        voice.playFromNexus(id, opus);
    }

    @Override
    public void onText(String json) {
        // Setup messages come as a prefix plus JSON; substring(10) drops the ten characters of
        // "pair.code:".
        if (json.startsWith("pair.code:")) {
            JsonObject c = JsonParser.parseString(json.substring(10)).getAsJsonObject();
            if (c.has("error")) {
                getLogger().warning("Nexus setup: " + c.get("error").getAsString());
                return;
            }
            pairCode = c.get("code").getAsString();
            // Expiry defaults to 10 minutes when Nexus sends no minutes; minutes 5 gives now plus
            // 300000 ms.
            pairExpires = System.currentTimeMillis() + (c.has("minutes") ? c.get("minutes").getAsLong() : 10) * 60_000L;
            javaSetup.clear();
            status = "setting up: waiting for /setup pair code:" + pairCode + " in Discord";
            // Announcing touches players, so it runs on the server thread.
            Bukkit.getScheduler().runTask(this, this::announceSetup);
            return;
        }
        if (json.startsWith("pair.ask:")) {
            // substring(9) drops the nine characters of "pair.ask:".
            JsonObject q = JsonParser.parseString(json.substring(9)).getAsJsonObject();
            Bukkit.getScheduler().runTask(this, () -> javaSetup.asked(q));
            return;
        }
        if (json.startsWith("pair.done:")) {
            JsonObject d = JsonParser.parseString(json.substring(10)).getAsJsonObject();
            // The token and label are read here, before the task is scheduled, and paired() then
            // saves and connects on the server thread.
            String token = d.get("token").getAsString();
            String label = d.has("label") ? d.get("label").getAsString() : "";
            Bukkit.getScheduler().runTask(this, () -> paired(token, label));
            return;
        }
        // Every other message is a JSON object whose "t" field picks the handler; a missing "t"
        // falls to the default case and is ignored.
        JsonObject m = JsonParser.parseString(json).getAsJsonObject();
        String t = m.has("t") ? m.get("t").getAsString() : "";
        switch (t) {
            case "welcome" -> {
                if (m.has("range")) {
                    // The range is kept for /nexus status and passed on as the voice distance.
                    range = m.get("range").getAsInt();
                    voice.setDistance(range);
                }
            }
            case "release" -> {
                // Colour codes are stripped from the releasing user's name before it reaches staff
                // messages.
                String by = m.has("by") ? m.get("by").getAsString().replace("§", "") : "";
                Bukkit.getScheduler().runTask(this, () -> released(by));
            }
            // speaker and greply are handled directly in this callback, while the cases below that
            // touch the HUD or players are moved to the server thread.
            case "speaker" -> voice.setSpeaker(m.get("id").getAsString(), m.get("name").getAsString());
            case "greply" -> groups.onReply(m);
            case "icons" -> Bukkit.getScheduler().runTask(this, () -> hud.setStates(m.getAsJsonObject("data")));
            case "groups" -> Bukkit.getScheduler().runTask(this, () -> { hud.setGroups(m.getAsJsonArray("data")); svcGroups.update(m.getAsJsonArray("data")); });
            case "faces" -> Bukkit.getScheduler().runTask(this, () -> hud.setFaces(m.getAsJsonObject("data")));
            case "code" -> Bukkit.getScheduler().runTask(this, () -> showCode(m));
            case "linked" -> Bukkit.getScheduler().runTask(this, () -> {
                Player p = playerByVoiceName(m.get("name").getAsString());
                if (p != null) hud.clearQr(p);
                // Skin links only clear the QR code; the Discord confirmation is for voice links.
                if (m.has("skin")) return;
                String who = m.has("username") ? m.get("username").getAsString() : "your account";
                if (p != null) say(p, PREFIX + "§aLinked to Discord " + "§e" + who + "§a. You can join proximity voice chat from the website now.");
            });
            // The text is appended to PREFIX as legacy text, so any § codes sent in it are
            // rendered.
            case "notify" -> Bukkit.getScheduler().runTask(this, () -> {
                Player p = playerByVoiceName(m.get("name").getAsString());
                if (p != null) say(p, PREFIX + m.get("text").getAsString());
            });
            default -> { }
        }
    }

    private void showCode(JsonObject m) {
        // The reply is matched to a player by voice name; if that player has left, it is dropped.
        Player p = playerByVoiceName(m.get("name").getAsString());
        if (p == null) return;
        if (m.has("error")) {
            say(p, PREFIX + ERR + m.get("error").getAsString());
            return;
        }
        String code = m.get("code").getAsString();
        // The reply says which site to send players to.
        String site = m.has("url") && !m.get("url").isJsonNull() ? m.get("url").getAsString() : "https://panel.example";
        // Trailing slashes are removed so the click targets below have exactly one slash before
        // /v/ or /s/.
        String page = site.replaceAll("/+$", "");
        String where = page.replaceFirst("^https?://", "") + "/voice";
        String purpose = m.has("purpose") && !m.get("purpose").isJsonNull() ? m.get("purpose").getAsString() : "";
        // Skin codes send the player to /skin and click through to /s/<code>; all other codes use
        // the voice page below.
        if ("skin".equals(purpose)) {
            String skinPage = page.replaceFirst("^https?://", "") + "/skin";
            // Bedrock players also get the code as a QR code on screen.
            if (isBedrock(p) && m.has("qr") && m.get("qr").isJsonArray()) {
                // The QR lifetime defaults to 10 minutes when Nexus sends none, and the last
                // argument is true only on this skin branch.
                hud.setQr(p, m.getAsJsonArray("qr"), code,
                    m.has("minutes") ? m.get("minutes").getAsInt() : 10, skinPage, true);
            }
            p.sendMessage(text(PREFIX + "§aUpload your skin: "
                + (isBedrock(p) ? "§7scan the code on your screen with your phone, or open " : "§7open "))
                .append(text("§b" + skinPage).clickEvent(ClickEvent.openUrl(page + "/s/" + code))
                    .hoverEvent(HoverEvent.showText(Component.text("Open the skin page with this code"))))
                .append(text(" §7and enter " + "§l§e" + code)));
            return;
        }
        // Voice codes also show a QR code to Bedrock players, but only when Nexus included one.
        if (isBedrock(p) && m.has("qr") && m.get("qr").isJsonArray()) {
            hud.setQr(p, m.getAsJsonArray("qr"), code,
                m.has("minutes") ? m.get("minutes").getAsInt() : 10, where, false);
        }
        // The scanning hint appears only for a Bedrock player whose reply carried a QR code, and
        // the clickable address opens /v/<code>.
        p.sendMessage(text(PREFIX + "§aYour voice chat link code: " + "§l§e" + code + "§r\n"
            + "§7" + (isBedrock(p) && m.has("qr") ? "Scan the code on your screen with your phone, or enter it on " : "Enter it on "))
            // The link carries the code.
            .append(text("§b" + where).clickEvent(ClickEvent.openUrl(page + "/v/" + code))
                .hoverEvent(HoverEvent.showText(Component.text("Open the voice page with this code"))))
            .append(text("§7, or in Discord: " + "§b/voice join code:" + code
                )));
    }

    /**
     * One /nexus subcommand: usage string for help, help category, and whether only Nexus admins
     * may run it.
     */
    private record Sub(String name, String usage, String desc, String cat, boolean admin) {
    }

    /**
     * Order inside each category is the order shown in help; these names are matched before
     * AdminCommands, so an admin command with the same name would never run.
     */
    private static final List<Sub> SUBS = List.of(
        new Sub("help", "", "Show all available commands.", "Information", false),
        new Sub("link", "[hide]", "Get a code to link your account to proximity voice chat.", "Utility", false),
        new Sub("group", "[create|invite|accept|decline|join|leave|info|mute|deafen|kick|owner|password|help]",
            "Proximity voice groups: hear your group anywhere on the map.", "Utility", false),
        new Sub("skin", "[hide]", "Upload your skin so your face shows in group lists.", "Utility", false),
        new Sub("status", "", "Connection to Nexus, Simple Voice Chat and the hearing distance.", "Information", true),
        new Sub("token", "<key>", "Connect this server with a Nexus license key (also settoken).", "Setup", true),
        new Sub("retry", "", "Try connecting to Nexus again right now.", "Setup", true),
        new Sub("hud", "[both|title|actionbar|off|debug]", "Voice HUD for Bedrock players (needs the resource pack in Geyser).", "Setup", true),
        new Sub("setup", "", "Connect without a key: shows a code for /setup pair in Discord.", "Setup", true),
        new Sub("accept", "<number>", "Let the Discord user who ran /java connect connect this server.", "Setup", true),
        new Sub("deny", "", "Ignore a /java connect request.", "Setup", true),
        new Sub("reset", "", "Forget the license and start the setup again.", "Setup", true),
        new Sub("reload", "", "Reload config.yml and reconnect.", "Setup", true));
    /**
     * Help sections appear in this order, and a category with no command the sender may use is
     * left out.
     */
    private static final List<String> CATS = List.of("Information", "Setup", "Moderation", "Voice", "Utility");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The standalone /link, /group, /skin and /voice commands skip the /nexus lookup; /voice
        // is passed to AdminCommands with all its arguments.
        if (command.getName().equalsIgnoreCase("link")) return linkCommand(sender, args);
        if (command.getName().equalsIgnoreCase("group")) return groupCommand(sender, args);
        if (command.getName().equalsIgnoreCase("skin")) return skinCommand(sender, args);
        if (command.getName().equalsIgnoreCase("voice")) {
            admin.run(sender, "voice", args);
            return true;
        }
        // /nexus with no arguments shows help.
        String typed = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "help";
        // settoken and reconnect are aliases resolved before the lookup.
        String sub = typed.equals("settoken") ? "token" : typed.equals("reconnect") ? "retry" : typed;
        Sub def = SUBS.stream().filter(s -> s.name().equals(sub)).findFirst().orElse(null);
        // AdminCommands is consulted only when the name is not one of the built-in subcommands.
        AdminCommands.Cmd extra = def == null ? AdminCommands.find(sub) : null;
        if (extra != null) {
            if (extra.admin() && !isAdmin(sender)) {
                say(sender, PREFIX + ERR + "You need to be a Nexus admin (operator) to use this command.");
                return true;
            }
            // The subcommand name is dropped from the arguments; Math.min keeps the range valid,
            // though args always has at least one element here.
            admin.run(sender, sub, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
            return true;
        }
        if (def == null) {
            say(sender, PREFIX + ERR + "Unknown command " + "§8" + "\""
                + "§f" + sub + "§8" + "\"" + ERR + ". Type §f/nexus help" + ERR + " for the list.");
            return true;
        }
        // Permission is checked before any built-in subcommand runs, so non-admins get the same
        // refusal for every admin entry.
        if (def.admin() && !isAdmin(sender)) {
            say(sender, PREFIX + ERR + "You need to be a Nexus admin (operator) to use this command.");
            return true;
        }
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (sub) {
            case "help" -> help(sender);
            case "link" -> linkCommand(sender, rest);
            case "group" -> groupCommand(sender, rest);
            case "skin" -> skinCommand(sender, rest);
            case "status" -> status(sender);
            case "token" -> token(sender, rest);
            case "hud" -> hudCommand(sender, rest);
            // With no link at all a full connect() runs; an open link is left alone; otherwise the
            // existing link is asked to retry at once.
            case "retry" -> {
                if (link == null) {
                    connect();
                } else if (link.isOpen()) {
                    say(sender, PREFIX + "§aAlready connected to Nexus§8.");
                } else {
                    link.retryNow();
                }
            }
            // The accept or deny choice and the remaining arguments (the number for accept) go to
            // JavaSetup.
            case "accept", "deny" -> javaSetup.answer(sender, sub.equals("accept"), rest);
            // Shows the setup code while in setup; a connected server or one stuck elsewhere gets
            // a hint instead, with the current status text.
            case "setup" -> {
                if (pairing()) {
                    sender.sendMessage(setupMessage());
                    break;
                }
                if (link != null && link.isOpen()) {
                    say(sender, PREFIX + "§a" + "This server is already connected to Nexus" + "§8. "
                        + "§7To use another license: §f/nexus reset" + "§7 or §f/nexus token <key>" + "§7.");
                    break;
                }
                say(sender, PREFIX + "Not connected yet" + "§8: "
                    + "§7" + status + "§7. Type §f/nexus reset" + "§7 for a setup code, or §f/nexus token <key>" + "§7.");
            }
            // The empty license is saved before connect(), which therefore starts setup and asks
            // Nexus for a new code.
            case "reset" -> {
                getConfig().set("license", "");
                saveConfig();
                connect();
                say(sender, PREFIX + "License removed" + "§8. "
                    + "§7A setup code is on its way§8...");
            }
            // reloadConfig re-reads config.yml from disk so connect() sees edited license and
            // addresses.
            case "reload" -> {
                reloadConfig();
                connect();
                say(sender, PREFIX + "§a" + "Config reloaded" + "§8, "
                    + "§7reconnecting to Nexus§8...");
            }
            default -> { }
        }
        // Always returns true, so Bukkit never prints the plugin.yml usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The standalone commands only complete their first argument.
        if (command.getName().equalsIgnoreCase("link") || command.getName().equalsIgnoreCase("skin")) {
            return args.length == 1 ? List.of("hide") : List.of();
        }
        if (command.getName().equalsIgnoreCase("group")) {
            return args.length == 1 ? GROUP_SUBS : List.of();
        }
        // These two-argument cases come before the general first-argument branch, which handles
        // only args.length == 1.
        if (args.length == 2 && args[0].equalsIgnoreCase("group")) {
            return GROUP_SUBS;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("skin")) {
            return List.of("hide");
        }
        // First-argument suggestions match by prefix and hide admin-only commands from non-admins,
        // the same rule help uses.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (Sub s : SUBS) {
                if (s.admin() && !isAdmin(sender)) continue;
                if (s.name().startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(s.name());
            }
            for (AdminCommands.Cmd c : AdminCommands.CMDS) {
                if (c.admin() && !isAdmin(sender)) continue;
                if (c.name().startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(c.name());
            }
            return out;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("link")) {
            return List.of("hide");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("hud")) {
            return List.of("both", "title", "actionbar", "off", "debug");
        }
        // Moderation subcommands complete online players by voice name, so Bedrock players are
        // offered by gamertag.
        if (args.length == 2 && List.of("ban", "kick", "freeze", "unfreeze", "op", "deop", "invsee",
                "echestsee", "invcopy", "echestcopy", "echestwipe", "voicemute", "voicedeafen", "vmute", "vvolume")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (voiceName(p).toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    names.add(voiceName(p));
            }
            return names;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("dimlock")) {
            return List.of("nether", "end");
        }
        return List.of();
    }

    /**
     * The /nexus index: every command the sender may use, grouped under a centered heading per category.
     */
    private void help(CommandSender sender) {
        // Builds every line first and sends them as one message joined with newlines.
        List<String> lines = new ArrayList<>();
        lines.add(PREFIX + "Available commands§8:");
        lines.add("§8<" + "§c" + "Required parameter§8> " + "§8[" + "§a" + "Optional parameter§8]");
        for (String cat : CATS) {
            List<Sub> cmds = new ArrayList<>(SUBS.stream()
                .filter(s -> s.cat().equals(cat) && (!s.admin() || isAdmin(sender))).toList());
            for (AdminCommands.Cmd c : AdminCommands.CMDS) {
                if (!c.cat().equals(cat) || (c.admin() && !isAdmin(sender))) continue;
                cmds.add(new Sub(c.name(), c.usage(), c.desc(), c.cat(), c.admin()));
            }
            if (cmds.isEmpty()) continue;
            // Headings are padded with = to about 60 characters: "Setup" gives pad 55, so 27 on
            // the left and 28 on the right.
            int pad = 60 - cat.length();
            lines.add("§8" + "=".repeat(pad / 2) + " §e" + cat + "§r §8"
                + "=".repeat(pad - pad / 2));
            for (Sub s : cmds) {
                // Brackets in the usage get their own colours: "<key>" becomes §8<§fkey§8> and
                // "[hide]" becomes §8[§fhide§8].
                String usage = s.usage().isEmpty() ? "" : " " + s.usage()
                    .replace("<", "§8<" + "§f").replace(">", "§8>")
                    .replace("[", "§8[" + "§f").replace("]", "§8]");
                lines.add("§8/nexus " + "§f" + s.name() + "§r" + usage
                    + "§8 - " + "§7" + s.desc());
            }
        }
        say(sender, String.join("\n", lines));
    }

    private static final List<String> GROUP_SUBS = List.of("create", "invite", "accept", "decline", "join", "leave", "info", "mute", "deafen", "kick", "owner", "password", "help");

    /**
     * Group commands need a player; other senders get a message, and the method always returns
     * true.
     */
    private boolean groupCommand(CommandSender sender, String[] args) {
        if (sender instanceof Player p) {
            groups.command(p, args);
            return true;
        }
        say(sender, PREFIX + ERR + "Only players can use voice groups.");
        return true;
    }

    private boolean skinCommand(CommandSender sender, String[] args) {
        if (sender instanceof Player p) {
            // hide only clears the on-screen QR code; the code stays valid, and no connection is
            // needed.
            if (args.length > 0 && args[0].equalsIgnoreCase("hide")) {
                hud.clearQr(p);
                say(p, PREFIX + "§7The QR code is hidden. Your code still works until it expires.");
                return true;
            }
            skinCode(p);
            return true;
        }
        say(sender, PREFIX + ERR + "Only players can upload a skin.");
        return true;
    }

    private boolean linkCommand(CommandSender sender, String[] args) {
        if (sender instanceof Player p) {
            // hide works even while Nexus is unreachable, since it only clears the HUD.
            if (args.length > 0 && args[0].equalsIgnoreCase("hide")) {
                hud.clearQr(p);
                say(p, PREFIX + "§7The QR code is hidden. Your code still works until it expires.");
                return true;
            }
            // No code can be requested while the link is missing, closed or in setup.
            if (link == null || !link.isOpen() || pairing()) {
                say(p, PREFIX + ERR + "Voice chat is unavailable right now: this server isn't connected to Nexus.");
                return true;
            }
            long now = System.currentTimeMillis();
            Long last = linkAsked.get(p.getUniqueId());
            if (last != null && now - last < LINK_COOLDOWN_MS) {
                say(p, PREFIX + ERR + "Please wait a few seconds before asking for another code.");
                return true;
            }
            // The cooldown is stamped before sending, so a request that gets no reply still blocks
            // a new one for ten seconds.
            linkAsked.put(p.getUniqueId(), now);
            // Java players already in Simple Voice Chat only need the code to talk from a browser.
            VoicechatConnection svc = voice.connectionOf(p.getUniqueId());
            if (svc != null && svc.isInstalled() && svc.isConnected() && !isBedrock(p)) {
                say(p, PREFIX + "§7You're already in proximity voice through Simple Voice Chat. This code is only for talking from a browser instead.");
            }
            // Copied into a HashMap because Map.of is immutable and the device entry may be added.
            Map<String, Object> ask = new HashMap<>(Map.of(
                "t", "link", "name", voiceName(p)));
            String device = device(p, isBedrock(p));
            if (device != null) ask.put("device", device);
            link.sendText(gson.toJson(ask));
            say(p, PREFIX + "§7Getting your link code...");
            return true;
        }
        say(sender, PREFIX + ERR + "Only players can get a voice code.");
        return true;
    }

    private void hudCommand(CommandSender sender, String[] args) {
        String want = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        // /nexus hud debug shows what the HUD knows about the sender, or about every Bedrock player when run from the console.
        if (want.equals("debug")) {
            // A player running debug sees only themself; the console sees every Bedrock player.
            List<Player> list = sender instanceof Player p ? List.of(p) : bedrockPlayers();
            say(sender, PREFIX + "§7HUD mode " + "§e" + hud.mode() + "§7, Bedrock players "
                + "§e" + bedrockPlayers().size() + "§7.");
            for (Player p : list) {
                say(sender, "§7" + voiceName(p)
                    + (isBedrock(p) ? "" : " §8(Java: no HUD)") + "§7: " + hud.describe(p));
            }
            return;
        }
        // A missing or unknown mode, including "debug" in other casing than handled above, only
        // prints the current mode and the choices.
        if (!List.of("both", "title", "actionbar", "off").contains(want)) {
            say(sender, PREFIX + "§7Voice HUD for Bedrock players" + "§8: " + "§e" + hud.mode()
                + "§7. " + "Use §f/nexus hud both" + "§7 (default: stored titles + actionbar backup), "
                + "§factionbar" + "§7, " + "§ftitle" + "§7 or "
                + "§foff" + "§7.");
            return;
        }
        // The mode is applied at once and saved so it survives restarts.
        hud.setMode(want);
        getConfig().set("hud", want);
        saveConfig();
        say(sender, PREFIX + "§aVoice HUD now uses the " + want + "§a.");
    }

    private void token(CommandSender sender, String[] args) {
        if (args.length == 0 || args[0].isBlank()) {
            say(sender, PREFIX + ERR + "Usage: §f/nexus token <key>"
                + ERR + ". No key? Type §f/nexus setup" + ERR + " to connect from Discord instead.");
            return;
        }
        String key = args[0].trim();
        // Sanity only; Nexus checks if it's a real license.
        if (key.length() < 6 || key.length() > 200 || !key.matches("[A-Za-z0-9_\\-.]+")) {
            say(sender, PREFIX + ERR + "That doesn't look like a Nexus license key.");
            return;
        }
        say(sender, PREFIX + "§7Checking the key with Nexus§8...");
        // The key is saved and connected with at once, and the reconnect reports whether Nexus
        // accepts it.
        paired(key, "");
    }

    private void status(CommandSender sender) {
        // Counts online players whose Simple Voice Chat client is installed and connected.
        int inSvc = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            VoicechatConnection c = voice.connectionOf(p.getUniqueId());
            if (c != null && c.isInstalled() && c.isConnected()) {
                inSvc++;
            }
        }
        // Same test as online(): open link and not in setup.
        boolean up = link != null && link.isOpen() && !pairing();
        String key = getConfig().getString("license", "").trim();
        // Only the first four characters of the license are shown, so "abcdef123" appears as
        // abcd****, and the Simple Voice Chat line shows a player count and distance only once the
        // voice bridge is ready.
        say(sender, String.join("\n",
            PREFIX + "Bridge status§8:",
            "§8- " + "§7Nexus voice§8: " + (up ? "§a" + "connected" : "§c" + status),
            "§8- " + "§7Nexus server §8(console, bot, moderation)§8: "
                + (server.ready() ? "§a" + "connected" : "§c" + "not connected"),
            "§8- " + "§7Server name§8: " + "§f" + serverName(),
            "§8- " + "§7License§8: " + (key.isEmpty() ? "§c" + "none §8(§7/nexus setup§8)" : "§f" + key.substring(0, Math.min(4, key.length())) + "§8****"),
            "§8- " + "§7Simple Voice Chat§8: " + (voice.ready()
                ? "§a" + "running" + "§8, §f" + inSvc + "§7 player(s) connected" + "§8, " + "§7distance " + "§f" + (int) voice.svcDistance()
                : "§c" + "not started yet"),
            "§8- " + "§7Hearing distance on Nexus§8: " + "§f" + range + " §7" + "blocks",
            "§8- " + "§7Bedrock players §8(§7Floodgate§8): " + (floodgate ? "§a" + "yes" : "§7" + "no")));
    }
}
