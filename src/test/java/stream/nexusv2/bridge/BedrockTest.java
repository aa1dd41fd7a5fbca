/*
 * Drives the Bedrock voice HUD and name tag icons by sending icons, groups and faces messages from
 * the test peer, then reading what each Floodgate player was sent. With the Geyser plugin present
 * the HUD goes straight to Geyser as strings prefixed "title: ", "actionbar: ", "times: " or
 * "nametag: ", kept per player UUID. Without it the same titles arrive through the player's normal
 * titles. The helpers below filter that per-player log by prefix.
 */
package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.floodgate.FloodgateStandIn;
import standin.geyser.GeyserStandIn;
import standin.paper.StandInPlayer;

/** J15 the Bedrock voice HUD and J16 the name tag icons, behind the license with a test peer. */
class BedrockTest extends Licensed {

    /** Sends a JSON text written with ' for ". */
    private void send(String s) { bridge.send(s.replace('\'', '"')); }
    /**
     * Joins through Floodgate with the given gamertag, so the player counts as a Bedrock player;
     * the cast relies on the join returning the server's own player type.
     */
    private static StandInPlayer bedrock(String gamertag) { return (StandInPlayer) FloodgateStandIn.join(gamertag, false); }
    private static List<String> got(StandInPlayer p) { return GeyserStandIn.received(p.getUniqueId()); }
    private static List<String> tags(StandInPlayer p) { return got(p).stream().filter(s -> s.startsWith("nametag: ")).toList(); }

    /** What the player was last sent through Geyser starting with this. */
    private static String last(StandInPlayer p, String head) {
        // reduce keeps the last matching entry and the prefix is cut off; null means nothing with
        // that prefix was sent yet, which is why callers put the constant first in equals.
        return got(p).stream().filter(s -> s.startsWith(head)).reduce((x, y) -> y).map(s -> s.substring(head.length())).orElse(null);
    }

    @Test
    void iconsGroupsAndFacesGoStraightToGeyser() throws Exception {
        start(List.of());
        StandInPlayer tom = bedrock("Tom");
        send("{'t':'icons','data':{'Tom':'vh','Ann':'mh'}}");
        send("{'t':'groups','data':[['Crew',['Tom','Ann']]]}");
        send("{'t':'faces','data':{'Ann':'" + "0a".repeat(64) + "'}}");
        String face = String.join("\n", Collections.nCopies(8, "\uEC0A".repeat(8)));
        // Tom's state vh gives the mic title v; group slots 1 and 2 carry the first letters of
        // Tom's and Ann's states, and Ann's 64 repeated hex pairs come back as eight lines of
        // eight identical characters under slot 2.
        h.await("the HUD", () -> got(tom).containsAll(List.of("title: nxv:m:v", "title: nxv:1:v", "title: nxv:2:m", "title: nxv:f2:" + face)));
        // The action bar holds 14 characters after nxv|, and only its start is checked against the
        // newest one sent.
        h.await("the action bar", () -> last(tom, "actionbar: ").startsWith("nxv|vfvm----------"));
        assertTrue(got(tom).contains("times: 0 4 0"));
        // Everything went through Geyser, so nothing reached the player's normal titles.
        assertTrue(tom.titles().isEmpty());
    }

    @Test
    void withoutGeyserTheHudUsesNormalTitles() throws Exception {
        // Leaving out the Geyser plugin forces the fallback, which is announced on the console.
        start(List.of(), "Geyser-Spigot");
        assertTrue(h.printed("Geyser's internals weren't found, using normal titles"));
        StandInPlayer tom = bedrock("Tom");
        send("{'t':'icons','data':{'Tom':'mh'}}");
        h.await("the title", () -> tom.titles().contains("title: nxv:m:m"));
        // The same 14-character layout: m for Tom's state mh, then 13 dashes.
        h.await("the action bar", () -> tom.titles().stream().anyMatch(t -> t.startsWith("actionbar: nxv|m-" + "-".repeat(12))));
    }

    @Test
    void hudModesClearWhatTheyLeaveOut() throws Exception {
        start(List.of());
        StandInPlayer tom = bedrock("Tom");
        send("{'t':'icons','data':{'Tom':'vh'}}");
        h.await("the mic title", () -> "v".equals(last(tom, "title: nxv:m:")));
        h.console("nexus hud actionbar");
        assertTrue(h.printed("Voice HUD now uses the actionbar"));
        assertEquals("actionbar", h.config().getString("hud"));
        // Turning titles off sets the mic title to ~.
        h.await("the titles cleared", () -> "~".equals(last(tom, "title: nxv:m:")));
        h.console("nexus hud title");
        // Switching back clears the action bar to all dashes and restores the mic title.
        h.await("the action bar cleared, the titles back", () -> "nxv|--------------".equals(last(tom, "actionbar: "))
            && "v".equals(last(tom, "title: nxv:m:")));
        // loud is not a mode: the setting stays title and is only reported.
        h.console("nexus hud loud");
        assertTrue(h.printed("Voice HUD for Bedrock players: title"));
        h.console("nexus hud debug");
        assertTrue(h.printed("HUD mode title, Bedrock players 1."));
        assertTrue(h.printed("Tom: sending direct to Geyser, state vh, group none"));
        h.console("nexus hud off");
        h.await("everything cleared", () -> "~".equals(last(tom, "title: nxv:m:")));
        StandInPlayer steve = h.join("Steve", false);
        h.as(steve, "nexus hud both");
        // A non-admin player is refused, so the config keeps off.
        assertTrue(Harness.saw(steve, "You need to be a Nexus admin"));
        assertEquals("off", h.config().getString("hud"));
    }

    @Test
    void nametagIconsAreWrittenOnlyWhenTheyChange() throws Exception {
        start(List.of());
        StandInPlayer tom = bedrock("Tom");
        h.join("Steve", false);
        h.tick(60);
        // Sixty ticks without an icons message write no tags.
        assertTrue(tags(tom).isEmpty()); // no icons yet: Geyser's own names stay
        send("{'t':'icons','data':{'Steve':'vh','Tom':'u'}}");
        // Each tag is entity number, icons, then name; Tom appears under his Floodgate name .Tom.
        h.await("the icons", () -> tags(tom).containsAll(List.of("nametag: 2 \uEB02\uEB00 Steve", "nametag: 1 \uEB04 .Tom")));
        int written = tags(tom).size();
        h.tick(40);
        // Forty more ticks with no change add no tags.
        assertEquals(written, tags(tom).size());
        // Steve comes back as a new entity, then loses his icons.
        h.console("quit Steve");
        h.join("Steve", false);
        h.await("the new tag", () -> tags(tom).contains("nametag: 3 \uEB02\uEB00 Steve"));
        send("{'t':'icons','data':{}}");
        // An empty icons map rewrites Steve's tag as the bare name.
        h.await("the plain name", () -> tags(tom).contains("nametag: 3 Steve"));
    }

    @Test
    void nametagIconsCanBeTurnedOff() throws Exception {
        start(List.of("bedrock-nametag-icons: false"));
        StandInPlayer tom = bedrock("Tom");
        h.join("Steve", false);
        send("{'t':'icons','data':{'Steve':'vh','Tom':'vh'}}");
        h.await("the icons", () -> "v".equals(last(tom, "title: nxv:m:")));
        h.tick(40);
        // The HUD title still arrives, but with the option off no tag is ever written.
        assertTrue(tags(tom).isEmpty());
    }
}
