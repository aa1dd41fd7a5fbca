/*
 * Builds the Bedrock proximity-voice menus from a JSON voice-state payload and sends them to a
 * player as Cumulus forms through Floodgate. main() renders the overview screen and points each
 * button either at a sub-menu or at an action posted through groups.run. Simple menus store one
 * Runnable per button in the order the buttons are added, and show() runs the one at the tapped
 * index on the server main thread. Most actions reopen the main menu once the reply arrives, so
 * the next screen is built from a new payload rather than the one captured here.
 */
package stream.nexusv2.bridge;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * The Bedrock {@code /voice} menus for {@link VoiceMenu}, sent as Cumulus forms
 * through Floodgate. Every action re-renders the main menu via {@link VoiceMenu#open}.
 */
final class BedrockVoiceForms {

    /** Path prefix of the icon textures used on form buttons. */
    private static final String TEX = "textures/nexus/icons/";

    /** Buttons per row in an icon form. */
    private static final int COLUMNS = 3;

    /** Rows above which the form title switches to the {@code nxl|} prefix. */
    private static final int MAX_ROWS = 10;

    /**
     * Owner for scheduled tasks and the source of the voice name that entries in the people list
     * are compared against.
     */
    private final NexusBridge plugin;
    private final VoiceMenu menu;
    private final Groups groups;

    BedrockVoiceForms(NexusBridge plugin, VoiceMenu menu, Groups groups) {
        this.plugin = plugin;
        this.menu = menu;
        this.groups = groups;
        FloodgateApi.getInstance(); // touch Floodgate so a missing API fails here
    }

    /**
     * Forms are addressed by the player's UUID, so each one is delivered to whichever Floodgate
     * session that UUID has.
     */
    private void send(Player p, FormBuilder<?, ?, ?> form) {
        FloodgateApi.getInstance().sendForm(p.getUniqueId(), form);
    }

    /**
     * Runs r on the server main thread on a following tick; every result handler passes through
     * here, so actions and menu reopens happen where Bukkit calls are allowed.
     */
    private void later(Runnable r) {
        Bukkit.getScheduler().runTask(plugin, r);
    }

    /** Form title with a layout prefix: {@code nxf<rows>|} for icon grids, {@code nxl|} when too tall. */
    private static String title(int buttons, String t) {
        // Ceiling division. For example, 7 buttons over 3 columns gives (7+2)/3 = 3 rows and the
        // title nxf3|; 31 buttons give 11 rows, which is above MAX_ROWS, so nxl| is used; 0
        // buttons give nxf0|.
        int rows = (buttons + COLUMNS - 1) / COLUMNS;
        return rows > MAX_ROWS ? "nxl|" + t : "nxf" + rows + "|" + t;
    }

    /** Form body under construction: label lines and dividers. */
    private static final class Body {
        /**
         * text() joins these with newlines, and an empty string stands for a blank spacer line.
         */
        final List<String> lines = new ArrayList<>();

        Body header(String t) {
            // Puts a blank line before the header, then bold pink text, then a formatting reset so
            // the next lines start plain.
            gap();
            lines.add("§l§d" + t + "§r");
            return this;
        }

        Body label(String t) {
            // The -1 limit keeps trailing empty parts, so "a\n" adds "a" and a blank line instead
            // of only "a".
            lines.addAll(List.of(t.split("\n", -1)));
            return this;
        }

        Body divider() {
            gap();
            return this;
        }

        void gap() {
            // Adds at most one blank line: none at the very top and none after an existing blank,
            // so chained divider() and header() calls never stack spacing.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) lines.add("");
        }

        String text() {
            // Strips blank lines left at the end by a final divider or header gap before joining.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                lines.remove(lines.size() - 1);
            }
            return String.join("\n", lines);
        }
    }

    /**
     * Buttons and actions stay in step: the i-th button added maps to actions.get(i), which is how
     * show() routes clickedButtonId.
     */
    private record Menu(SimpleForm.Builder form, List<Runnable> actions, Body body) {

        /** Adds an icon button and the action its click runs. */
        void button(String text, String icon, Runnable r) {
            form.button(text, FormImage.Type.PATH, TEX + icon);
            actions.add(r);
        }
    }

    private Menu menu() {
        return new Menu(SimpleForm.builder(), new ArrayList<>(), new Body());
    }

    /** Sends a finished menu and runs the action of the tapped button. */
    private void show(Player p, Menu m, String title) {
        // The layout prefix is computed from the action count, which equals the button count
        // because buttons are only added through Menu.button.
        m.form().title(title(m.actions().size(), title)).content(m.body().text());
        m.form().validResultHandler(r -> later(() -> {
            int i = r.clickedButtonId();
            // Ignores any id outside the action list, such as a negative one.
            if (i >= 0 && i < m.actions().size()) m.actions().get(i).run();
        }));
        send(p, m.form());
    }

    /**
     * Every server-side change is a map body passed to groups.run; callers chain on the returned
     * future to reopen the menu after the reply.
     */
    private CompletableFuture<JsonObject> act(Player p, Map<String, Object> body) {
        return groups.run(p, body);
    }

    /** Back/after-action: re-render the main menu fresh. */
    private void again(Player p) {
        menu.open(p);
    }

    // ── Main menu ────────────────────────────────────────────────────────

    void main(Player p, JsonObject v) {
        // A missing or non-object "me" becomes an empty object, so the reads below work on an
        // object without those keys rather than on null.
        JsonObject me = v.has("me") && v.get("me").isJsonObject() ? v.getAsJsonObject("me") : new JsonObject();
        // An empty url swaps the join hint to a generic website mention.
        String url = Groups.str(v, "voiceUrl");

        Menu m = menu();
        // The status line reads inVoice, the discord flag and VoiceMenu.stateText; not being in
        // voice shows how to join instead.
        m.body().label(Groups.bool(me, "inVoice")
                ? "§aIn voice" + (Groups.bool(me, "discord") ? " §7(on Discord)" : "") + "§8 · §7" + VoiceMenu.stateText(me)
                : "§eNot in voice§7: join on " + (url.isEmpty() ? "the Nexus website" : "§b" + url)
                        + " §7or on Discord (§b/voice setup§7).");

        // divider() and header() both call gap(), but gap() adds only one blank line between
        // sections.
        m.body().divider().header("You");
        // Label and icon follow the current muted flag; selfmute is sent without a value, and the
        // main menu reopens after the reply.
        m.button(Groups.bool(me, "muted") ? "Turn your mic on" : "Mute your mic",
                Groups.bool(me, "muted") ? "mic" : "mic_off", () -> act(p, Map.of("action", "selfmute")).thenAccept(x -> again(p)));
        m.button(Groups.bool(me, "deafened") ? "Undeafen" : "Deafen\n§8Hear nobody, nobody hears you", Groups.bool(me, "deafened")
                ? "headphones" : "deafened", () -> act(p, Map.of("action", "selfdeaf")).thenAccept(x -> again(p)));

        // Everyone sees the hearing distance; only admins can change it.
        int range = Groups.num(v, "range") > 0 ? Groups.num(v, "range") : 32;
        // range falls back to 32 whenever Groups.num returns zero or less.
        m.body().label("§7Hearing distance on this server: §f" + range + " blocks");
        // Only admins get this button, and with it the path to rangeMenu; everyone else sees just
        // the label.
        if (NexusBridge.isAdmin(p)) {
            m.button("Hearing distance\n§8" + range + " blocks · admins only", "settings", () -> rangeMenu(p, v));
        }

        m.body().divider().header("People");
        // The two counts come from separate sources (the payload's people list and onlineNames()),
        // so they are not forced to agree.
        m.button("Who's connected\n§8" + Groups.objects(v, "people").size() + " in voice, " + menu.onlineNames().size()
                + " online", "headphones", () -> whoMenu(p, v));
        m.button("Volume & mute per player\n§8Only for you", "settings", () -> pickPlayer(p, v));
        m.button("Volume for everyone\n§8" + VoiceMenu.volumeOf(v, "everyone") + "%", "settings", () -> everyone(p, v));
        m.button("Voice groups\n§8Hear your group anywhere", "users", () -> groups.menu(p));

        show(p, m, "Proximity Voice");
    }

    // ── Who's connected ──────────────────────────────────────────────────

    private void whoMenu(Player p, JsonObject v) {
        Menu m = menu();
        List<String> online = menu.onlineNames();
        List<JsonObject> people = Groups.objects(v, "people");
        // Lower-cased names, using Locale.ROOT, of everyone in voice; used below to list online
        // players missing from voice regardless of case.
        Set<String> in = new HashSet<>();

        m.body().label("§f" + people.size() + " §7of §f" + online.size()
                + " §7players online are in proximity voice.");
        if (!people.isEmpty()) m.body().divider().header("In voice");
        // Compared ignoring case to mark the viewer's own entry.
        String mine = plugin.voiceName(p);
        for (JsonObject x : people) {
            String name = Groups.str(x, "name");
            in.add(name.toLowerCase(Locale.ROOT));
            boolean you = name.equalsIgnoreCase(mine);
            // Detail parts are state and client, then an optional group, then staff state
            // (deafened wins over muted), then a personal mute; all joined with " · ".
            List<String> d = new ArrayList<>(List.of(VoiceMenu.stateText(x), Groups.bool(x, "discord") ? "Discord" : "Web"));
            if (!Groups.str(x, "group").isEmpty()) d.add("Group " + Groups.str(x, "group"));
            if (Groups.bool(x, "staffDeafened")) d.add("§cStaff deafened");
            else if (Groups.bool(x, "staffMuted")) d.add("§cStaff muted");
            // Never shown on the viewer's own entry.
            if (!you && VoiceMenu.mutedByMe(v, name)) d.add("Muted by you");
            // Tapping your own entry just returns to the main menu.
            m.button(name + (you ? " §7(you)" : "") + "\n§8" + String.join(" · ", d),
                    Groups.bool(x, "deafened") ? "deafened" : Groups.bool(x, "muted") ? "mic_off" : "mic",
                    you ? () -> again(p) : () -> playerMenu(p, v, name));
        }

        // Online players who are not in proximity voice.
        List<String> out = new ArrayList<>();
        // Keeps the order and original casing of onlineNames().
        for (String n : online) {
            if (!in.contains(n.toLowerCase(Locale.ROOT))) out.add(n);
        }
        if (!out.isEmpty()) {
            m.body().divider().header("Not in voice")
                    .label("§7" + String.join("§8, §7", out)
                            + "\n§7(Java players with Simple Voice Chat talk in game.)");
        }
        m.button("Back", "back", () -> again(p));
        show(p, m, "Who's connected");
    }

    // ── Volume ───────────────────────────────────────────────────────────

    private void pickPlayer(Player p, JsonObject v) {
        Menu m = menu();
        String mine = plugin.voiceName(p);
        List<String> others = new ArrayList<>();
        // Leaves out the viewer by voice name, ignoring case.
        for (String n : menu.onlineNames()) if (!n.equalsIgnoreCase(mine)) others.add(n);
        m.body().label("§7Pick a player. Your settings only change what §fyou§7 hear.");
        // With nobody else online, only the Back button remains.
        if (others.isEmpty()) m.body().label("§7Nobody else is online.");
        for (String n : others) {
            // A personal mute replaces the volume in the button text and changes the icon.
            boolean muted = VoiceMenu.mutedByMe(v, n);
            m.button(n + "\n§8" + (muted ? "Muted by you" : "Volume " + VoiceMenu.volumeOf(v, n) + "%"),
                    muted ? "mic_off" : "headphones", () -> playerMenu(p, v, n));
        }
        m.button("Back", "back", () -> again(p));
        show(p, m, "Volume & mute per player");
    }

    /**
     * All settings for one player as a single custom form: the viewer's own
     * volume and mute for them, plus staff mute/deafen toggles for admins.
     * Only values that changed are sent.
     */
    private void playerMenu(Player p, JsonObject v, String name) {
        int vol = VoiceMenu.volumeOf(v, name);
        boolean muted = VoiceMenu.mutedByMe(v, name);
        boolean admin = NexusBridge.isAdmin(p);
        // Staff state is keyed by lower-case name; a missing map or entry gives an empty object,
        // so each staff toggle starts from what Groups.bool returns for an absent key.
        JsonObject staffAll = v.has("staff") && v.get("staff").isJsonObject() ? v.getAsJsonObject("staff") : new JsonObject();
        String key = name.toLowerCase(Locale.ROOT);
        JsonObject staff = staffAll.has(key) && staffAll.get(key).isJsonObject() ? staffAll.getAsJsonObject(key) : new JsonObject();

        // Component order fixes the result indices read below: slider 0, personal mute 1, then for
        // admins staff mute 2 and staff deafen 3.
        CustomForm.Builder f = CustomForm.builder()
                .title("nxc|" + name)
                .slider("Volume for " + name + " §7(only you, 100 = normal)", 0, 200, 10, vol)
                .toggle("Mute " + name + " for me", muted);
        if (admin) {
            // Staff toggles start at the current state, so an untouched toggle sends nothing.
            f.toggle("§cStaff: mute " + name + " for everyone", Groups.bool(staff, "muted"));
            f.toggle("§cStaff: deafen " + name + " §7(hears nobody, muted too)", Groups.bool(staff, "deafened"));
        }
        f.validResultHandler(r -> later(() -> {
            // The 0–200 slider (step 10, starting at the current volume) is rounded to an int
            // before it is compared.
            int newVol = Math.round(r.asSlider(0));
            boolean newMuted = r.asToggle(1);
            // Each changed setting is appended with thenCompose, so requests go out one at a time,
            // each after the previous reply; an unchanged value adds nothing to the chain.
            CompletableFuture<JsonObject> chain = CompletableFuture.completedFuture(null);
            if (newVol != vol) {
                chain = chain.thenCompose(x -> act(p, Map.of("action", "pvol", "target", name, "percent", newVol)));
            }
            if (newMuted != muted) {
                chain = chain.thenCompose(x -> act(p, Map.of("action", "pmute", "target", name, "on", newMuted)));
            }
            // Uses admin as captured when the form was built, which matches whether indices 2 and
            // 3 exist in this response.
            if (admin) {
                boolean sm = r.asToggle(2);
                boolean sd = r.asToggle(3);
                // Compared with the payload's staff state, the same value the toggle started at.
                if (sm != Groups.bool(staff, "muted")) {
                    chain = chain.thenCompose(x -> act(p, Map.of("action", "smute", "target", name, "on", sm)));
                }
                if (sd != Groups.bool(staff, "deafened")) {
                    chain = chain.thenCompose(x -> act(p, Map.of("action", "sdeafen", "target", name, "on", sd)));
                }
            }
            // Reopens the main menu after the last reply, or at once when nothing changed.
            chain.thenAccept(x -> again(p));
        }));
        send(p, f);
    }

    // ── Voice range (admin) ──────────────────────────────────────────────

    /** One slider for the server-wide hearing distance, with bounds and default taken from the payload. */
    private void rangeMenu(Player p, JsonObject v) {
        // Each bound falls back when the payload value is zero or less: min 8, max 128, default
        // 32.
        int min = Groups.num(v, "rangeMin") > 0 ? Groups.num(v, "rangeMin") : 8;
        int max = Groups.num(v, "rangeMax") > 0 ? Groups.num(v, "rangeMax") : 128;
        int def = Groups.num(v, "rangeDefault") > 0 ? Groups.num(v, "rangeDefault") : 32;
        // Clamps the starting value into [min, max]; for example, a range of 200 with a max of 128
        // starts the slider at 128.
        int cur = Math.min(max, Math.max(min, Groups.num(v, "range") > 0 ? Groups.num(v, "range") : def));
        send(p, CustomForm.builder()
                .title("nxc|Hearing distance")
                .slider("Blocks §7(default " + def + "; players at full volume within 4 blocks)", min, max, 4, cur)
                .toggle("Back to the default (" + def + " blocks)", false)
                .validResultHandler(r -> later(() -> {
                    int blocks = Math.round(r.asSlider(0));
                    // The reset toggle wins; otherwise only a real change is sent.
                    CompletableFuture<JsonObject> c = r.asToggle(1)
                            ? act(p, Map.of("action", "vrange", "range", "default"))
                            : blocks != cur
                            ? act(p, Map.of("action", "vrange", "range", String.valueOf(blocks)))
                            : CompletableFuture.completedFuture(null);
                    // Reopens the main menu after the reply; when nothing changed, the
                    // already-completed future reopens it at once.
                    c.thenAccept(x -> again(p));
                }))
                .closedOrInvalidResultHandler(() -> later(() -> again(p))));
    }

    // ── Volume for everyone ──────────────────────────────────────────────

    private void everyone(Player p, JsonObject v) {
        // Reads the "everyone" entry through the same per-name volume lookup; a change is sent as
        // pvol with target "all".
        int vol = VoiceMenu.volumeOf(v, "everyone");
        send(p, CustomForm.builder()
                .title("nxc|Volume for everyone")
                .slider("How loud you hear everyone §7(100 = normal; a player's own volume adds to it)", 0, 200, 10, vol)
                .validResultHandler(r -> later(() -> {
                    // Only a changed value is posted, and in either case the main menu reopens
                    // when the future completes.
                    int n = Math.round(r.asSlider(0));
                    (n != vol ? act(p, Map.of("action", "pvol", "target", "all", "percent", n))
                            : CompletableFuture.completedFuture(null))
                            .thenAccept(x -> again(p));
                })));
    }

}
