/*
 * Covers the voice features the bridge runs over its Nexus link: link and skin codes with QR
 * titles for Bedrock players, group and voice commands turned into group requests, chat and form
 * menus, audio relayed both ways, and Nexus groups mirrored as hidden Simple Voice Chat groups.
 * Nexus messages are written as JSON with single quotes and sent through the bridge peer, and the
 * bridge's outgoing messages are read back by type, above all group request bodies in send order.
 * answer() installs a responder that replies to each group request with a greply carrying the same
 * req, which drives command replies and menus. Java players are checked by their chat lines;
 * Bedrock players, joined through Floodgate, by their forms and Geyser titles.
 */
package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.Group;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.floodgate.FloodgateStandIn;
import standin.geyser.GeyserStandIn;
import standin.paper.StandInPlayer;
import standin.voicechat.VoiceChannel;
import standin.voicechat.VoiceConnection;
import standin.voicechat.VoicechatStandIn;

/** J9 to J14, behind the license with a test peer: codes, groups, the voice menu, the relay, the SVC groups. */
class VoiceTest extends Licensed {

    @BeforeEach
    void connect() throws Exception {
        start(List.of());
    }

    /**
     * Expected messages are parsed from single-quoted JSON and compared as JSON objects, so key
     * order doesn't matter.
     */
    private static JsonObject json(String s) { return JsonParser.parseString(s.replace('\'', '"')).getAsJsonObject(); }
    /** Sends a JSON text written with ' for ". */
    private void send(String s) { bridge.send(s.replace('\'', '"')); }
    /**
     * Bodies of every group request sent so far, oldest first; tests index them by send order.
     */
    private List<JsonObject> bodies() { return bridge.got("group").stream().map(m -> m.getAsJsonObject("body")).toList(); }
    private static void says(StandInPlayer p, String text) { assertTrue(Harness.saw(p, text), text); }
    /** Runs the command as the player and checks the answer at once. */
    private void says(StandInPlayer p, String command, String text) { h.as(p, command); says(p, text); }
    private void sees(StandInPlayer p, String text) { h.await(text, () -> Harness.saw(p, text)); }
    /** Runs the command as the player and waits for the answer. */
    private void gets(StandInPlayer p, String command, String text) { h.as(p, command); sees(p, text); }
    private void form(StandInPlayer p) { h.await("a form", () -> FloodgateStandIn.form(p.getUniqueId()) != null); }
    /** Runs the command as the Bedrock player and waits for the form it opens. */
    private void opens(StandInPlayer p, String command) { h.as(p, command); form(p); }
    private static StandInPlayer bedrock(String gamertag) { return (StandInPlayer) FloodgateStandIn.join(gamertag, false); }

    /** Nexus answers group requests: info with this reply, vinfo with that one, anything else ok. */
    private void answer(String info, String vinfo) {
        // Returns null for any non-group message so the peer sends nothing; a group request gets a
        // reply chosen by its action.
        bridge.answer = m -> {
            if (!m.has("t") || !m.get("t").getAsString().equals("group")) return null;
            String a = m.getAsJsonObject("body").get("action").getAsString();
            // Any action other than info or vinfo gets a success text, e.g. leave gives
            // {"ok":true,"text":"Done: leave"}, which the player sees as "Done: leave".
            String r = a.equals("info") ? info : a.equals("vinfo") ? vinfo : "{'ok':true,'text':'Done: " + a + "'}";
            // The request's req is copied as raw JSON so the bridge can match the reply; a null r
            // is joined as the literal null, giving {"t":"greply","req":N,"reply":null}.
            return "{\"t\":\"greply\",\"req\":" + m.get("req") + ",\"reply\":" + (r == null ? null : r.replace('\'', '"')) + "}";
        };
    }

    /** The last HUD title a Bedrock player got through Geyser for this slot. */
    private static String hud(StandInPlayer p, String slot) {
        // Titles look like "title: nxv:<slot>:<text>"; for "title: nxv:qc:Code XYZ789" and slot qc
        // this returns "Code XYZ789", the reduce keeps the newest, and null means none came.
        String head = "title: nxv:" + slot + ":";
        return GeyserStandIn.received(p.getUniqueId()).stream().filter(s -> s.startsWith(head)).reduce((x, y) -> y).map(s -> s.substring(head.length())).orElse(null);
    }

    /** Waits for a position update, which the link sends after anything sent before it. */
    private void flush() { int n = bridge.got("pos").size(); h.await("a later message", () -> bridge.got("pos").size() > n); }
    /**
     * Copies the channel set before filtering it to the class asked for.
     */
    private static List<VoiceChannel> channels(Class<?> kind) { return new ArrayList<>(VoicechatStandIn.channels()).stream().filter(kind::isInstance).toList(); }

    /** An audio frame from Nexus: 8 bytes of speaker id, then Opus. */
    private void audio(long speaker, int... opus) {
        // audio(0xab, 1, 2, 3) sends 11 bytes: the long 0xab in ByteBuffer's default big-endian
        // order, then 1, 2, 3; each int is cut to its low byte.
        ByteBuffer b = ByteBuffer.allocate(8 + opus.length).putLong(speaker);
        for (int o : opus) b.put((byte) o);
        bridge.send(b.array());
    }

    @Test
    void linkShowsTheCodeWithAPageLinkAndAQrForBedrock() {
        StandInPlayer steve = h.join("Steve", false);
        VoicechatStandIn.connect(steve, true);
        // Steve is already in Simple Voice Chat, so /link says so, yet still asks Nexus for a
        // code, with device desktop.
        says(steve, "link", "already in proximity voice through Simple Voice Chat");
        h.await("the request", () -> json("{'t':'link','name':'Steve','device':'desktop'}").equals(bridge.last("link")));
        send("{'t':'code','name':'Steve','code':'ABC123','url':'https://voice.example/'}");
        sees(steve, "Your voice chat link code: ABC123\nEnter it on voice.example/voice, or in Discord: /voice join code:ABC123");
        // A second /link right after is held off.
        says(steve, "link", "Please wait a few seconds");
        StandInPlayer tom = bedrock("Tom");
        h.as(tom, "link");
        // A Bedrock player's request carries device mobile.
        h.await("the Bedrock request", () -> bridge.last("link").equals(json("{'t':'link','name':'Tom','device':'mobile'}")));
        send("{'t':'code','name':'Tom','code':'XYZ789','qr':['1010','0101'],'minutes':5}");
        // This code message has no url, and the QR title shows panel.example/voice.
        h.await("the QR on screen", () -> "Code XYZ789".equals(hud(tom, "qc")) && "panel.example/voice".equals(hud(tom, "qu")));
        says(tom, "Scan the code on your screen with your phone, or enter it on panel.example/voice");
        // Names from Nexus match regardless of case: TOM reaches Tom, steve below reaches Steve.
        send("{'t':'linked','name':'TOM','username':'tom#7'}");
        sees(tom, "Linked to Discord tom#7");
        h.await("the QR gone", () -> "~".equals(hud(tom, "qc")));
        send("{'t':'notify','name':'steve','text':'§aYour friend joined voice'}");
        sees(steve, "[Nexus] Your friend joined voice");
    }

    @Test
    void skinCodeWithAQrEvenWhileInVoice() {
        StandInPlayer tom = bedrock("Tom");
        // Tom has an icon state set before /skin, and the skin request still goes out.
        send("{'t':'icons','data':{'Tom':'vh'}}");
        h.as(tom, "skin");
        h.await("the request", () -> json("{'t':'link','name':'Tom','purpose':'skin'}").equals(bridge.last("link")));
        // An error in place of a code reaches the player as a Nexus chat line.
        send("{'t':'code','name':'Tom','error':'Too many codes, try later'}");
        sees(tom, "[Nexus] Too many codes, try later");
        send("{'t':'code','name':'Tom','code':'SK42','purpose':'skin','qr':['11','01']}");
        h.await("the QR", () -> "panel.example/skin".equals(hud(tom, "qu")));
        says(tom, "Upload your skin: scan the code on your screen with your phone, or open panel.example/skin and enter SK42");
        says(tom, "skin", "Please wait a few seconds");
        // skin hide sets the QR url title to ~.
        h.as(tom, "skin hide");
        h.await("the QR hidden", () -> "~".equals(hud(tom, "qu")));
    }

    @Test
    void groupCommandRepliesAndMenusForJavaAndBedrock() {
        // The info reply lists one locked group with 2 of a 5 maximum; locked shows as password in
        // the list.
        answer("{'state':{'max':5,'list':[{'id':'g1','name':'Crew','count':2,'locked':true}]}}", null);
        StandInPlayer steve = h.join("Steve", false);
        gets(steve, "group create \"My crew\" pw", "[Nexus] Done: create");
        // A quoted name keeps its space, and the sender's name is added to each body as player.
        assertEquals(json("{'action':'create','name':'My crew','password':'pw','player':'Steve'}"), bodies().get(0));
        StandInPlayer alex = h.join("Alex", false);
        gets(alex, "group", "Groups on this server: Crew (2/5, password)");
        sees(alex, "[Join Crew] [Create] [Skin]");
        StandInPlayer tom = bedrock("Tom");
        opens(tom, "group");
        // Choosing 1 on the menu opens a second form whose comma-joined answer fills the name and
        // password.
        FloodgateStandIn.answer(tom.getUniqueId(), "1");
        form(tom);
        FloodgateStandIn.answer(tom.getUniqueId(), "Fun Club,secret");
        sees(tom, "Done: create");
        assertTrue(bodies().contains(json("{'action':'create','name':'Fun Club','password':'secret','player':'Tom'}")));
        form(tom); // the menu again
    }

    @Test
    void eachGroupAndVoiceCommandBecomesItsRequest() {
        answer("{'state':{'max':5,'mine':{'name':'Crew','members':[{'name':'P0'}]}}}", null);
        // Each pair is a command and its expected body before player is added: remove becomes
        // kick, mute becomes outmute, deaf maybe drops on, vmic on sends on false, and the range
        // stays a string.
        String[][] table = {{"group info", "{'action':'info'}"}, {"group invite Alex", "{'action':'invite','targetName':'Alex'}"},
            {"group decline Crew", "{'action':'decline','group':'Crew'}"}, {"group leave", "{'action':'leave'}"},
            {"group join \"Big crew\" pw", "{'action':'join','group':'Big crew','password':'pw'}"},
            {"group remove Alex", "{'action':'kick','name':'Alex'}"}, {"group owner Alex", "{'action':'owner','name':'Alex'}"},
            {"group password", "{'action':'password','password':''}"}, {"group mute on", "{'action':'outmute','on':true}"},
            {"group deaf maybe", "{'action':'outdeaf'}"}, {"nexus vmic on", "{'action':'selfmute','on':false}"}, {"nexus vmic", "{'action':'selfmute'}"},
            {"nexus vdeafen off", "{'action':'selfdeaf','on':false}"}, {"nexus vvolume", "{'action':'pvols'}"},
            {"nexus vvolume Steve 150%", "{'action':'pvol','target':'Steve','percent':150}"}, {"nexus vmute", "{'action':'pmutes'}"},
            {"nexus vmute Steve on", "{'action':'pmute','target':'Steve','on':true}"}, {"nexus vrange", "{'action':'vrange'}"},
            {"nexus vrange 64", "{'action':'vrange','range':'64'}"}, {"nexus voicemute Steve", "{'action':'smute','target':'Steve'}"},
            {"nexus voicedeafen Steve off", "{'action':'sdeafen','target':'Steve','on':false}"}};
        // One admin each, as a player may send one group command a second.
        for (int i = 0; i < table.length; i++) h.as(h.join("P" + i, true), table[i][0]);
        // Bodies are checked by index, so requests must go out in the order the commands ran.
        h.await("every request", () -> bodies().size() == table.length);
        for (int i = 0; i < table.length; i++) {
            JsonObject want = json(table[i][1]);
            want.addProperty("player", "P" + i);
            assertEquals(want, bodies().get(i), table[i][0]);
        }
        // Every sender is an admin, so the newest group request carries staff true.
        assertTrue(bridge.last("group").get("staff").getAsBoolean());
        // P0 ran group info, and the reply's one member out of a maximum of 5 shows as 1/5.
        sees((StandInPlayer) h.server.getPlayerExact("P0"), "Crew · 1/5 · invite only");
    }

    @Test
    void refusalsAndNotConnectedAnswersSendNothing() {
        // Both replies are empty objects, with no state in them.
        answer("{}", "{}");
        StandInPlayer steve = h.join("Steve", false);
        StandInPlayer alex = h.join("Alex", true);
        says(steve, "group help", "/group create <name> [password]");
        says(steve, "group create", "Usage: /group create <name> [password]");
        // Steve's second group command within a second is held off, even though the first ended in
        // a usage line.
        says(steve, "group leave", "Slow down a little.");
        says(steve, "nexus vrange 64", "Only Nexus admins can change the hearing distance.");
        says(alex, "group dance", "Unknown option: dance. Use /group help.");
        says(alex, "nexus voicemute", "Usage: /nexus voicemute <player> [on|off]");
        says(alex, "nexus vvolume Steve loud", "Usage: /nexus vvolume <player|all> <0-200>");
        // All three commands refuse the console.
        for (String c : List.of("group", "nexus vmic", "link")) h.console(c);
        assertTrue(h.printed("Only players can use voice groups.") && h.printed("Only players can use voice commands.") && h.printed("Only players can get a voice code."));
        // A later pos message means anything these commands sent has arrived by now, so an empty
        // list proves none went out.
        flush();
        assertTrue(bodies().isEmpty());
        h.console("nexus disconnect");
        // While disconnected, each command answers in game without a request.
        says(alex, "link", "Voice chat is unavailable right now: this server isn't connected to Nexus.");
        says(alex, "link hide", "The QR code is hidden");
        says(alex, "skin", "Couldn't reach Nexus.");
        says(alex, "group create Crew", "Voice groups are unavailable right now");
        says(alex, "nexus vmic", "Proximity voice is unavailable right now");
        h.console("nexus connect");
        h.await("the second hello", () -> bridge.got("hello").size() == 2);
        h.as(alex, "skin"); // the refused /skin started no cooldown
        h.await("the skin request", () -> bridge.last("link") != null);
        // A reply without the state is as good as none; no reply at all times out after five seconds.
        gets(steve, "voice", "Couldn't reach Nexus. Proximity voice needs this server to be connected to Nexus.");
        bridge.answer = null;
        // Bob is new, so no hold-off applies; with no responder, his request waits out the
        // timeout.
        gets(h.join("Bob", false), "group leave", "Couldn't reach Nexus. Voice groups need this server to be connected to Nexus.");
    }

    @Test
    void voiceMenuAsChatAndAsAForm() {
        // vinfo state: Steve in voice and muted, range 40, and one person listed, linked through
        // Discord.
        answer(null, "{'voice':{'me':{'inVoice':true,'muted':true},'range':40,'people':[{'name':'Steve','discord':true}]}}");
        StandInPlayer steve = h.join("Steve", false);
        gets(steve, "nexus voice", "In voice · Mic muted\nHearing distance on this server: 40 blocks");
        sees(steve, "[Mic on] [Deafen] [Who's connected] [Volume] [Mute a player] [Groups]");
        // Distance is offered only to admins, as Alex's menu below shows.
        assertFalse(Harness.saw(steve, "[Distance]"));
        StandInPlayer alex = h.join("Alex", true);
        gets(alex, "voice", "[Groups] [Distance]");
        // Alex is not in the people list, so he is listed as not in voice.
        gets(alex, "nexus vlist", "In proximity voice: 1\n Steve (mic on, Discord)\nNot in voice: Alex");
        StandInPlayer tom = bedrock("Tom");
        opens(tom, "voice");
        assertEquals("nxf2|Proximity Voice", FloodgateStandIn.form(tom.getUniqueId()).title());
        // Button 0 sends selfmute with no on value.
        FloodgateStandIn.answer(tom.getUniqueId(), "0");
        sees(tom, "Done: selfmute");
        assertTrue(bodies().contains(json("{'action':'selfmute','player':'Tom'}")));
        form(tom); // the menu again
    }

    @Test
    void microphoneGoesOutNexusAudioPlaysFromTheSpeakerAndFarMatesAndSvcStateIsReported() {
        StandInPlayer steve = h.join("Steve", false);
        String id = steve.getUniqueId().toString();
        VoicechatStandIn.connect(steve, true);
        VoicechatStandIn.setDisabled(steve, true);
        h.await("the state", () -> json("{'t':'svcstate','uuid':'" + id + "','disabled':true}").equals(bridge.last("svcstate")));
        // The svc message sent at connect still holds disabled false; only the svcstate message
        // reports the change.
        assertEquals(json("{'t':'svc','uuid':'" + id + "','name':'Steve','on':true,'disabled':false}"), bridge.last("svc"));
        VoicechatStandIn.setDisabled(steve, false);
        assertTrue(VoicechatStandIn.talk(steve, new byte[] {7, 8, 9}));
        h.await("the audio frame", () -> !bridge.frames.isEmpty());
        // Outgoing frames start with the speaker's UUID as two longs, 16 bytes, unlike the 8-byte
        // speaker id on incoming frames.
        ByteBuffer f = ByteBuffer.wrap(bridge.frames.get(0));
        assertEquals(steve.getUniqueId(), new UUID(f.getLong(), f.getLong()));
        assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOfRange(f.array(), 16, f.capacity()));
        VoicechatStandIn.disconnect(steve);
        // On disconnect the name is empty and disabled is left out.
        h.await("the leave", () -> bridge.last("svc").equals(json("{'t':'svc','uuid':'" + id + "','name':'','on':false}")));
        // A voice chat start sends the hello again.
        int hellos = bridge.got("hello").size();
        VoicechatStandIn.restart();
        h.await("a new hello", () -> bridge.got("hello").size() > hellos);

        // Alex talks on Nexus; his group mates Far (out of range) and Near, and Stranger (far, no mate) have the mod.
        StandInPlayer alex = h.join("Alex", false);
        StandInPlayer near = h.join("Near", false);
        StandInPlayer far = h.join("Far", false);
        for (StandInPlayer p : List.of(near, far, h.join("Stranger", false))) VoicechatStandIn.connect(p, true);
        // The data is a list of [group name, [member names]].
        send("{'t':'groups','data':[['Crew',['Alex','Far','Near']]]}");
        h.await("the mirror", () -> VoicechatStandIn.api().getConnectionOf(near.getUniqueId()).getGroup() != null);
        h.console("move Far 100 64 0");
        h.console("move Stranger 100 64 0");
        // 00000000000000ab is the 16-hex-digit form of 0xab, so the audio frame below is tied to
        // alex, matched to Alex regardless of case.
        send("{'t':'speaker','id':'00000000000000ab','name':'alex'}");
        audio(0xab, 1, 2, 3);
        // One channel comes from Alex's entity and one goes straight to Far, the out-of-range
        // mate; Stranger, far and in no group, gets none.
        h.await("the channels", () -> channels(VoiceChannel.FromEntity.class).size() == 1 && channels(VoiceChannel.ToPlayer.class).size() == 1);
        VoiceChannel.FromEntity from = (VoiceChannel.FromEntity) channels(VoiceChannel.FromEntity.class).get(0);
        assertTrue(from.from() == alex && from.category().equals("nexus_bedrock"));
        assertEquals(far, ((VoiceChannel.ToPlayer) channels(VoiceChannel.ToPlayer.class).get(0)).to());
        h.await("the frame", () -> from.frames().size() == 1 && Arrays.equals(new byte[] {1, 2, 3}, from.frames().get(0)));
    }

    @Test
    void nexusGroupsBecomeHiddenSvcGroupsAndMenuChangesBecomeRequests() {
        answer(null, null);
        StandInPlayer steve = h.join("Steve", false);
        StandInPlayer alex = h.join("Alex", false);
        VoiceConnection sc = VoicechatStandIn.connect(steve, true);
        VoiceConnection ac = VoicechatStandIn.connect(alex, true);
        // Lower-case steve still puts Steve in the mirror.
        send("{'t':'groups','data':[['Crew',['steve','Alex']]]}");
        h.await("both in the mirror", () -> sc.getGroup() != null && ac.getGroup() != null);
        Group crew = sc.getGroup();
        assertTrue(crew.getName().equals("Crew") && crew.isHidden() && crew.getId().equals(ac.getGroup().getId()));
        // Leaving the mirror through Simple Voice Chat becomes a leave request.
        assertTrue(VoicechatStandIn.leaveGroup(alex));
        sees(alex, "Done: leave");
        // Creating a group through Simple Voice Chat is refused and becomes a create request with
        // no password; it is body 1 because the leave was body 0.
        assertNull(VoicechatStandIn.createGroup(steve, "Mine", "pw"));
        sees(steve, "Set one with /group password <password>");
        assertEquals(json("{'action':'create','name':'Mine','player':'Steve'}"), bodies().get(1));
        VoicechatStandIn.api().groupBuilder().setName("Other").setPersistent(true).build();
        // Joining a group that isn't a mirror is refused and the player is pointed to /group.
        assertFalse(VoicechatStandIn.joinGroup(steve, "Other"));
        sees(steve, "Use /group to join one.");
        send("{'t':'groups','data':[]}");
        h.await("the mirror gone", () -> sc.getGroup() == null);
        // An empty list removes the mirror group entirely.
        assertNull(VoicechatStandIn.api().getGroup(crew.getId()));
    }

    @Test
    void playersWithoutTheModFollowNexusAndJoinOnlyNeededMirrors() {
        VoiceConnection sc = VoicechatStandIn.connect(h.join("Steve", false), true);
        StandInPlayer b = h.join("Bob", false);
        VoiceConnection bob = VoicechatStandIn.connect(b, false);
        VoiceConnection carl = VoicechatStandIn.connect(h.join("Carl", false), false);
        // Bob ends up disabled and Carl stays enabled, as the check below shows.
        send("{'t':'icons','data':{'Bob':'vd','Carl':'vh'}}");
        send("{'t':'groups','data':[['Crew',['Steve','Bob']],['Duo',['Carl']]]}");
        h.await("Bob in the mirror", () -> bob.getGroup() != null);
        // Bob has no mod yet joins Steve's Crew mirror, as Steve with the mod needs it.
        assertEquals(sc.getGroup().getId(), bob.getGroup().getId());
        assertTrue(bob.isConnected() && bob.isDisabled() && carl.isConnected() && !carl.isDisabled());
        assertNull(carl.getGroup()); // no player with the mod needs a mirror of Duo
        flush(); // the bridge's own changes to players without the mod aren't reported back
        // No svcstate message names Bob's UUID.
        assertFalse(bridge.got("svcstate").stream().anyMatch(m -> m.toString().contains(b.getUniqueId().toString())));
    }
}
