/*
 * Builds and sends the Bedrock voice group forms (Cumulus through Floodgate) from a JSON state
 * snapshot. show picks the in-group or no-group menu. Each menu adds buttons alongside a matching
 * list of Runnables, so the clicked index selects the follow-up. Every result handler hops to the
 * next server tick through later. From there it opens another form, sends an action map through
 * groups.act or groups.run, or returns to groups.menu through back. Submenus reuse the same
 * snapshot they were opened from, and Body assembles and tidies the content text.
 */
package stream.nexusv2.bridge;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Voice group forms for Bedrock players, sent through Floodgate.
 */
final class BedrockGroupForms {
    /**
     * Joined with an icon name to form a PATH image, e.g. ICON + "lock" gives
     * "textures/nexus/icons/lock".
     */
    private static final String ICON = "textures/nexus/icons/";

    /**
     * Owner of the scheduled tasks in later, and the target of the skin upload buttons.
     */
    private final NexusBridge plugin;
    /**
     * Receives every group action and rebuilds the main menu when a form is closed or cancelled.
     */
    private final Groups groups;

    BedrockGroupForms(NexusBridge plugin, Groups groups) {
        this.plugin = plugin;
        this.groups = groups;
        FloodgateApi.getInstance();
    }

    /**
     * Passes the builder rather than a built form, addressed by the player's UUID.
     */
    private void send(Player p, FormBuilder<?, ?, ?> form) {
        FloodgateApi.getInstance().sendForm(p.getUniqueId(), form);
    }

    // Form results arrive off the main thread; follow-up work runs on the next server tick.
    private void later(Runnable r) {
        Bukkit.getScheduler().runTask(plugin, r);
    }

    // ---- Bedrock-safe content: no fixed-width alignment, no swatches/boxes, no emoji ----

    /**
     * Accumulates Bedrock form text one element per line, with single empty lines between sections.
     */
    private static final class Body {
        /**
         * One entry per output line; an empty string stands for a blank line, which gap and text
         * both test for.
         */
        final List<String> lines = new ArrayList<>();

        /** A bold heading line, preceded by an empty line. */
        Body header(String t) {
            gap();
            // The trailing reset keeps the bold heading style from running into the next line.
            lines.add("§l§d" + clean(t) + "§r");
            return this;
        }

        /** A label at the left margin; multi-line text keeps its own lines, in order. */
        Body label(String t) {
            // Splitting with limit -1 keeps trailing empty pieces, so "a\n" adds "a" and then a
            // blank line.
            for (String l : clean(t).split("\n", -1)) lines.add(l);
            return this;
        }

        /** A visual break between sections: one empty line. */
        Body divider() {
            gap();
            return this;
        }

        /** One empty line, except at the top or straight after another one. */
        private void gap() {
            // Example: divider() followed by header() leaves a single blank line, because header's
            // gap sees the blank last line and adds nothing.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) lines.add("");
        }

        /**
         * Removes trailing blank lines from the list itself, so the Body is changed by this call.
         */
        String text() {
            // No trailing blank lines.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
            return String.join("\n", lines);
        }

        /** Strips symbols that Bedrock fonts render poorly so a line reads like prose. */
        static String clean(String t) {
            // Only header and label text passes through here; button labels and other form parts
            // keep their symbols.
            return t.replaceAll("[\u25cf\u2022]\\s?", "")        // row swatches and bullets
                    .replaceAll("[\u2500-\u257f]+", "")        // box drawing
                    .replaceAll("[\u2014\u2013]", "-")           // em and en dashes
                    .replaceAll("[\ue000-\uf8ff]", "");         // private use area glyphs
        }
    }

    /** "1 player" / "2 players" */
    private static String plural(int n, String w) {
        // Example: plural(1, "player") gives "1 player", while plural(0, "player") gives "0
        // players".
        return n + " " + w + (n == 1 ? "" : "s");
    }

    void show(Player p, JsonObject st) {
        // A missing, null or non-object "mine" value all lead to the no-group menu.
        if (st.has("mine") && st.get("mine").isJsonObject()) myGroupMenu(p, st);
        else noGroupMenu(p, st);
    }

    /**
     * Goes back through groups.menu instead of reusing the old snapshot, so the shown state is
     * rebuilt.
     */
    private void back(Player p) {
        groups.menu(p);
    }

    // ---- No group: join invites, join open ones, or create one ----

    private void noGroupMenu(Player p, JsonObject st) {
        // One max value is shared by every count/max shown in this menu.
        int max = Groups.num(st, "max");
        Body body = new Body()
                .label(Groups.statusLine(st))
                .label("§7People in the same group hear each other §fanywhere on the map§7, at full volume.");

        SimpleForm.Builder form = SimpleForm.builder().title("nxl|Voice Groups");
        // Must stay index-aligned with the buttons: every form.button is followed by its
        // actions.add in the same order, or a click would run another button's action.
        List<Runnable> actions = new ArrayList<>();

        List<JsonObject> invites = Groups.objects(st, "invites");
        if (!invites.isEmpty()) {
            body.divider().header("Invites");
            for (JsonObject i : invites) {
                form.button("§2Join " + Groups.str(i, "name")
                        + "\n§8Invited by " + Groups.str(i, "from") + " · " + Groups.num(i, "count") + "/" + max,
                        FormImage.Type.PATH, ICON + "user_plus");
                // Captures this invite object, so the modal shows exactly the row that was tapped.
                actions.add(() -> inviteMenu(p, i, max));
            }
        }

        List<JsonObject> list = Groups.objects(st, "list");
        List<String> closed = new ArrayList<>();
        body.divider().header("Groups on this server");
        if (list.isEmpty()) body.label("§7No groups yet. Create one and invite your friends.");
        for (JsonObject g : list) {
            // Groups matching an invite's id were already offered as invite buttons, so they are
            // skipped here to avoid listing them twice.
            boolean invited = invites.stream().anyMatch(i -> Groups.str(i, "id").equals(Groups.str(g, "id")));
            if (invited) continue; // already shown as an invite above
            // Only locked groups with room become buttons. A locked full group is listed as text
            // with "full", e.g. "(full, 5/5)". An unlocked group is listed as "invite only"
            // whether or not it is full.
            if (Groups.bool(g, "locked") && !Groups.bool(g, "full")) {
                form.button(Groups.str(g, "name")
                                + "\n§8Password · " + Groups.num(g, "count") + "/" + max + " players",
                        FormImage.Type.PATH, ICON + "lock");
                actions.add(() -> passwordJoinMenu(p, g, max));
            } else {
                closed.add("§7" + Groups.str(g, "name") + " §8("
                        + (Groups.bool(g, "full") ? "full" : "invite only") + ", "
                        + Groups.num(g, "count") + "/" + max + ")");
            }
        }
        // All non-joinable groups go into one label, keeping them together as a single block of
        // lines.
        if (!closed.isEmpty()) body.label(String.join("\n", closed));

        // Adds only a blank line to the content text; the buttons are a separate list under it.
        body.divider();
        form.button("Create a group\n§8Name and optional password", FormImage.Type.PATH, ICON + "plus");
        actions.add(() -> createMenu(p));

        body.divider().header("Your face")
                .label(Groups.SKIN_TIP);

        form.button("Upload your skin\n§8QR code to the skin page (/skin)", FormImage.Type.PATH, ICON + "camera");
        actions.add(() -> plugin.skinCode(p));

        // Content is set last, once every section has been added to the body.
        form.content(body.text());
        form.validResultHandler(r -> later(() -> {
            int i = r.clickedButtonId();
            // The range check keeps a click index outside the actions list from throwing.
            if (i >= 0 && i < actions.size()) actions.get(i).run();
        }));
        send(p, form);
    }

    private void inviteMenu(Player p, JsonObject invite, int max) {
        // Both buttons send an action carrying the invite's group id, with "join" for the first
        // and "decline" for the second; closing the modal sends nothing and returns to the menu.
        send(p, ModalForm.builder()
                .title("Group invite")
                .content("§b" + Groups.str(invite, "from") + "§r invited you to the voice group\n\n"
                        + "§l§e" + Groups.str(invite, "name") + "§r\n"
                        + "§7" + Groups.num(invite, "count") + "/" + max + " players\n\n"
                        + "Group members hear each other anywhere on the map.")
                .button1("Join group")
                .button2("Decline")
                .validResultHandler(r -> later(() -> groups.act(p, Map.of(
                        "action", r.clickedFirst() ? "join" : "decline",
                        "group", Groups.str(invite, "id")))))
                .closedOrInvalidResultHandler(() -> later(() -> back(p))));
    }

    private void createMenu(Player p) {
        // Labels count as components, so the layout is label 0, name input 1, label 2, password
        // input 3.
        send(p, CustomForm.builder()
                .title("nxc|Create a group")
                .label("§l§dNew group§r\n§7Pick a name your friends will recognise.")
                .input("Group name", "My crew")
                .label("§l§dWho can join§r\n§7With a password, anyone who knows it can join. Without one, people need an invite.")
                .input("Password §7(optional)", "Leave empty for invite only")
                .validResultHandler(r -> later(() -> {
                    String name = text(r.asInput(1));
                    String password = text(r.asInput(3));
                    // Checked after trimming, so " a " becomes "a" with length 1; it is refused
                    // and the form reopens empty.
                    if (name.length() < 2) {
                        NexusBridge.say(p, NexusBridge.PREFIX + NexusBridge.ERR + "Give the group a name (at least 2 characters).");
                        createMenu(p);
                        return;
                    }
                    // A mutable map is used because the password entry is only sometimes present.
                    Map<String, Object> body = new HashMap<>();
                    body.put("action", "create");
                    body.put("name", name);
                    // An empty password leaves the key out entirely, which the form presents as an
                    // invite-only group.
                    if (!password.isEmpty()) body.put("password", password);
                    groups.act(p, body);
                }))
                .closedOrInvalidResultHandler(() -> later(() -> back(p)))
        );
    }

    private void passwordJoinMenu(Player p, JsonObject g, int max) {
        send(p, CustomForm.builder()
                .title("nxc|Join " + Groups.str(g, "name"))
                .label("§l§d" + Groups.str(g, "name") + "§r\n§7" + Groups.num(g, "count") + "/" + max + " players · password protected")
                .input("Password", "Ask a member for it")
                .validResultHandler(r -> later(() -> {
                    String password = text(r.asInput(1));
                    // An empty password simply reopens the same form, with no message.
                    if (password.isEmpty()) passwordJoinMenu(p, g, max);
                    else groups.act(p, Map.of("action", "join", "group", Groups.str(g, "id"), "password", password));
                }))
                .closedOrInvalidResultHandler(() -> later(() -> back(p)))
        );
    }

    // ---- In a group: invite, voice settings, group settings (owner), leave ----

    private void myGroupMenu(Player p, JsonObject st) {
        JsonObject mine = st.getAsJsonObject("mine");
        int max = Groups.num(st, "max");
        List<JsonObject> members = Groups.objects(mine, "members");
        // When the member count reaches max, the invite button is left out; the actions list
        // shifts with it, so later buttons still map correctly.
        boolean full = members.size() >= max;
        long inVoice = members.stream().filter(m -> Groups.bool(m, "inVoice")).count();

        Body body = new Body()
                .label(Groups.statusLine(st))
                .divider()
                .header(Groups.str(mine, "name"))
                .label("§7" + members.size() + "/" + max + " players · " + inVoice + " in voice · "
                        + (Groups.bool(mine, "locked") ? "Password" : "Invite only")
                        + (Groups.bool(mine, "isOwner") ? " · §6You're the owner" : ""))
                .divider();
        body.header("Members")
                .label(Groups.memberLines(mine) + "\n§aIn voice§8 · §eIn game§8 · §7Offline");
        body.label(Groups.SKIN_TIP);
        body.divider();

        SimpleForm.Builder form = SimpleForm.builder().title("nxl|Voice Group");
        List<Runnable> actions = new ArrayList<>();

        // Its subtitle counts every entry in "players" from the snapshot.
        if (!full) {
            form.button("Invite players"
                            + "\n§8" + plural(Groups.objects(st, "players").size(), "player") + " on the server",
                    FormImage.Type.PATH, ICON + "user_plus");
            actions.add(() -> invitePick(p, st));
        }

        // The mic and hearing states are only shown when the player is in voice; otherwise a hint
        // replaces them. The icon still follows outMuted either way.
        String outside = Groups.bool(st, "inVoice")
                ? "Mic " + (Groups.bool(st, "outMuted") ? "§cmuted" : "§2on")
                + "§8 · Hearing " + (Groups.bool(st, "outDeafened") ? "§coff" : "§2on")
                : "Join voice chat to use these";
        form.button("Voice settings\n§8" + outside, FormImage.Type.PATH,
                ICON + (Groups.bool(st, "outMuted") ? "mic_off" : "mic"));
        actions.add(() -> voiceSettings(p, st));

        // Only the owner gets the group settings button.
        if (Groups.bool(mine, "isOwner")) {
            form.button("Group settings\n§8Password and members", FormImage.Type.PATH, ICON + "crown");
            actions.add(() -> ownerSettings(p, st));
        }

        form.button("Upload your skin\n§8Your face in the list (/skin)", FormImage.Type.PATH, ICON + "camera");
        actions.add(() -> plugin.skinCode(p));

        form.button("§cLeave group", FormImage.Type.PATH, ICON + "leave");
        actions.add(() -> leaveMenu(p, mine));

        form.content(body.text());
        form.validResultHandler(r -> later(() -> {
            int i = r.clickedButtonId();
            if (i >= 0 && i < actions.size()) actions.get(i).run();
        }));
        send(p, form);
    }

    private void invitePick(Player p, JsonObject st) {
        List<JsonObject> players = Groups.objects(st, "players");
        // With no one left to invite, the player gets a chat message and goes back instead of
        // seeing an empty dropdown.
        if (players.isEmpty()) {
            NexusBridge.say(p, NexusBridge.PREFIX + NexusBridge.ERR + "Everyone on the server is already in your group.");
            back(p);
            return;
        }
        // Options line up with players by index, so the dropdown choice indexes straight into
        // players.
        List<String> options = new ArrayList<>();
        for (JsonObject pl : players) {
            options.add(Groups.str(pl, "name")
                    + (Groups.bool(pl, "invited") ? " §8(invited)"
                    : Groups.bool(pl, "inVoice") ? " §a(in voice)" : ""));
        }
        send(p, CustomForm.builder()
                .title("nxc|Invite players")
                .label("§l§dInvite to " + Groups.str(st.getAsJsonObject("mine"), "name") + "§r\n§7They get a message in game and on the voice website. Invites last 10 minutes.")
                .dropdown("Player", options)
                .validResultHandler(r -> later(() -> {
                    // The dropdown is component 1 because the label is component 0.
                    int i = r.asDropdown(1);
                    if (i >= 0 && i < players.size()) {
                        groups.act(p, Map.of("action", "invite", "targetName", Groups.str(players.get(i), "name")));
                    }
                }))
                .closedOrInvalidResultHandler(() -> later(() -> back(p)))
        );
    }

    private void voiceSettings(Player p, JsonObject st) {
        // Without voice, the toggles would have nothing to change. The player is pointed to
        // voiceUrl, or to a fixed phrase when it is empty, and sent back.
        if (!Groups.bool(st, "inVoice")) {
            String url = Groups.str(st, "voiceUrl");
            NexusBridge.say(p, NexusBridge.PREFIX + "§eJoin voice chat on "
                    + (url.isEmpty() ? "the Nexus website" : "§b" + url) + "§e first, then change these.");
            back(p);
            return;
        }
        boolean outMuted = Groups.bool(st, "outMuted");
        boolean outDeafened = Groups.bool(st, "outDeafened");
        send(p, CustomForm.builder()
                .title("nxc|Voice settings")
                .label("§l§dOutside your group§r\n§7Your group always hears you and you always hear them.")
                .toggle("Mute my mic for non-members\n§7Only your group hears you", outMuted)
                .toggle("Deafen non-members\n§7Only hear your group (staff speeches still play)", outDeafened)
                .validResultHandler(r -> later(() -> {
                    boolean mute = r.asToggle(1);
                    boolean deaf = r.asToggle(2);
                    // Starts from an already completed future, so each changed setting is chained
                    // after the one before it: mute first, then deafen. When neither toggle
                    // changed, the thenAccept below runs at once.
                    CompletableFuture<JsonObject> chain = CompletableFuture.completedFuture(null);
                    if (mute != outMuted) chain = chain.thenCompose(x -> groups.run(p, Map.of("action", "outmute", "on", mute)));
                    if (deaf != outDeafened) chain = chain.thenCompose(x -> groups.run(p, Map.of("action", "outdeaf", "on", deaf)));
                    chain.thenAccept(x -> {
                        // The player may have left while the requests were pending, so the menu
                        // only reopens for online players.
                        if (p.isOnline()) back(p);
                    });
                }))
                .closedOrInvalidResultHandler(() -> later(() -> back(p)))
        );
    }

    private void ownerSettings(Player p, JsonObject st) {
        JsonObject mine = st.getAsJsonObject("mine");
        boolean locked = Groups.bool(mine, "locked");
        List<JsonObject> others = new ArrayList<>();
        // The member flagged "you" is left out, so the owner cannot pick themselves.
        for (JsonObject m : Groups.objects(mine, "members")) if (!Groups.bool(m, "you")) others.add(m);

        CustomForm.Builder form = CustomForm.builder()
                .title("nxc|Group settings")
                .label("§l§dPassword§r\n§7" + (locked
                        ? "Anyone with the password can join."
                        : "No password: people can only join with an invite."))
                .input(locked ? "New password" : "Set a password",
                        locked ? "Leave empty to keep it" : "Leave empty to stay invite only");

        // Component 0 is the label and 1 the password input, so the next slot is 2. Example: when
        // locked and with other members, the toggle is 2, the members label 3, the member dropdown
        // 4 and the action dropdown 5. When unlocked, those three become 2, 3 and 4.
        int idx = 2, removeIdx = -1, whoIdx = -1, whatIdx = -1;
        if (locked) {
            form.toggle("Remove the password §7(invite only)", false);
            removeIdx = idx++;
        }
        if (!others.isEmpty()) {
            List<String> names = new ArrayList<>();
            names.add("§7Choose a member");
            for (JsonObject m : others) names.add(Groups.str(m, "name"));
            // The member is picked first; the chosen action runs only after a confirmation.
            form.label("§l§dMembers§r");
            idx++; // the header label takes the next field slot
            form.dropdown("Member", names);
            whoIdx = idx++;
            form.dropdown("Action", List.of("Remove from group", "Make owner"));
            whatIdx = idx++;
        }

        // Effectively final copies for the lambda; -1 means that component was not added.
        final int ri = removeIdx, wi = whoIdx, ai = whatIdx;
        form.validResultHandler(r -> later(() -> {
            String password = text(r.asInput(1));
            // Missing components read as not removing, the placeholder member, and action 0.
            boolean remove = ri >= 0 && r.asToggle(ri);
            int who = wi >= 0 ? r.asDropdown(wi) : 0;
            int what = ai >= 0 ? r.asDropdown(ai) : 0;
            CompletableFuture<JsonObject> chain = CompletableFuture.completedFuture(null);
            // Removing wins over a typed password: with the toggle on, whatever was typed is
            // ignored and the password is cleared.
            if (remove) chain = chain.thenCompose(x -> groups.run(p, Map.of("action", "password", "password", "")));
            else if (!password.isEmpty()) {
                chain = chain.thenCompose(x -> groups.run(p, Map.of("action", "password", "password", password)));
            }
            // Slot 0 is the "Choose a member" placeholder, so names are offset by one; e.g. who =
            // 2 selects others.get(1), and who = 0 gives null.
            JsonObject m = who > 0 && who <= others.size() ? others.get(who - 1) : null;
            chain.thenAccept(x -> {
                if (!p.isOnline()) return;
                // With no member picked, the only change was the password, and the menu reopens
                // once that request is done.
                if (m == null) {
                    back(p);
                    return;
                }
                // Action index 1 is "Make owner"; index 0 is "Remove from group".
                boolean owner = what == 1;
                confirm(p, owner ? "Make owner" : "Remove member",
                        owner
                                ? "Make §e" + Groups.str(m, "name") + "§r the owner of §e" + Groups.str(mine, "name") + "§r?\n\nYou won't be able to manage the group anymore."
                                : "Remove §e" + Groups.str(m, "name") + "§r from §e" + Groups.str(mine, "name") + "§r?",
                        owner ? "Make owner" : "Remove",
                        ok -> {
                            // The member is sent by name; cancelling the confirmation returns to
                            // the menu and sends nothing.
                            if (ok) groups.act(p, Map.of("action", owner ? "owner" : "kick", "name", Groups.str(m, "name")));
                            else back(p);
                        });
            });
        }));
        form.closedOrInvalidResultHandler(() -> later(() -> back(p)));
        send(p, form);
    }

    /** Yes/Cancel confirmation; cancelling or closing the form passes false. */
    private void confirm(Player p, String title, String body, String yes, Consumer<Boolean> then) {
        // Both outcomes reach then on the next tick, so callers can reopen forms or send actions
        // from it directly.
        send(p, ModalForm.builder()
                .title(title)
                .content(body)
                .button1(yes)
                .button2("Cancel")
                .validResultHandler(r -> later(() -> then.accept(r.clickedFirst())))
                .closedOrInvalidResultHandler(() -> later(() -> then.accept(false))));
    }

    private void leaveMenu(Player p, JsonObject mine) {
        // Counts members in the snapshot, the leaving player included.
        int n = Groups.objects(mine, "members").size();
        // An owner with others gets the handover note, and a sole member gets the deletion note
        // whether owner or not. Example: a non-owner with n = 3 sees no extra text.
        confirm(p, "Leave group",
                "Leave §e" + Groups.str(mine, "name") + "§r?"
                        + (Groups.bool(mine, "isOwner") && n > 1
                        ? "\n\nSomeone else in the group becomes the owner."
                        : n == 1 ? "\n\nYou're the last member, so the group will be deleted." : ""),
                "Leave",
                ok -> {
                    if (ok) groups.act(p, Map.of("action", "leave"));
                    else back(p);
                });
    }

    private static String text(String s) {
        // Null becomes "" and surrounding spaces are trimmed, so callers can rely on isEmpty and
        // length.
        return s == null ? "" : s.trim();
    }
}
