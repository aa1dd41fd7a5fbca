/*
 * Writes Bedrock protocol packets straight to a player's Geyser session using reflection against
 * Geyser's classloader: SetTitlePacket for titles and the action bar, and SetEntityDataPacket for
 * nametags. The constructor resolves the title-packet methods up front, and create() turns any
 * failure there into null. The session's send method is found on first delivery and cached, and
 * the nametag reflection is resolved lazily by nametagInit the first time tagOf runs. The public
 * methods report failure as false or null instead of throwing.
 */
package stream.nexusv2.bridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Writes title, action bar and nametag packets straight to a Bedrock
 * player's Geyser session, resolved by reflection against Geyser's own
 * classloader. Everything fails closed: {@link #create()} returns null and
 * the senders return false when anything is missing.
 */
final class GeyserDirect {

    /**
     * api() returns the Geyser API instance, and connectionByUuid looks up a player's session on
     * it.
     */
    private final Method api, connectionByUuid;
    /** The session's {@code sendUpstreamPacket} method, cached per session class. */
    private Method send;
    private final Class<?> packetClass, typeClass;
    private final Method setType, setText, setFadeIn, setStay, setFadeOut;
    /** Optional string setters that get set to ""; a missing one is left out. */
    private final Method[] blankStrings;

    private GeyserDirect(ClassLoader cl) throws Exception {
        // Loaded and initialized through the given classloader so the classes come from Geyser's
        // own copy.
        Class<?> apiClass = Class.forName("org.geysermc.geyser.api.GeyserApi", true, cl);
        this.api = apiClass.getMethod("api");
        this.connectionByUuid = apiClass.getMethod("connectionByUuid", UUID.class);

        Class<?> packet = Class.forName("org.cloudburstmc.protocol.bedrock.packet.SetTitlePacket", true, cl);
        Class<?> type = Class.forName("org.cloudburstmc.protocol.bedrock.packet.SetTitlePacket$Type", true, cl);
        this.packetClass = packet;
        this.typeClass = type;

        this.setType = packet.getMethod("setType", type);
        // setText goes through method(), so it accepts either a CharSequence or a String parameter
        // and throws if neither exists.
        this.setText = method(packet, "setText");
        this.setFadeIn = packet.getMethod("setFadeInTime", int.class);
        this.setStay = packet.getMethod("setStayTime", int.class);
        this.setFadeOut = packet.getMethod("setFadeOutTime", int.class);

        // Resolved by name, so a missing one is just left out rather than a constructor failure.
        List<Method> blanks = new ArrayList<>();
        for (String name : new String[] {"setXuid", "setPlatformOnlineId", "setFilteredTitleText"}) {
            Method m = methodOrNull(packet, name);
            if (m != null) blanks.add(m);
        }
        this.blankStrings = blanks.toArray(new Method[0]);
    }

    /** A one-argument setter taking a {@code CharSequence} or {@code String}; {@code null} if neither exists. */
    private static Method methodOrNull(Class<?> c, String name) {
        // CharSequence is tried before String, and the first match is returned.
        for (Class<?> arg : new Class<?>[] {CharSequence.class, String.class}) {
            try {
                return c.getMethod(name, arg);
            } catch (NoSuchMethodException ignored) {
                // try the next parameter type
            }
        }
        return null;
    }

    private static Method method(Class<?> c, String name) throws NoSuchMethodException {
        Method m = methodOrNull(c, name);
        // A missing required setter becomes a constructor failure, which create() reports as null.
        if (m == null) throw new NoSuchMethodException(name);
        return m;
    }

    /** Null when Geyser is absent or any of the reflection fails. */
    static GeyserDirect create() {
        try {
            // No plugin registered as Geyser-Spigot means there is no Bedrock path at all.
            Plugin geyser = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
            if (geyser == null) return null;
            // Using the plugin's own classloader lets the Class.forName lookups find the classes
            // Geyser loaded.
            return new GeyserDirect(geyser.getClass().getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    private Object type(String name) {
        // Linear search by constant name; an unknown name throws, which the public senders catch
        // and report as false.
        for (Object c : typeClass.getEnumConstants()) {
            if (((Enum<?>) c).name().equals(name)) return c;
        }
        throw new IllegalStateException("no SetTitlePacket.Type." + name);
    }

    private Object packet(String type, String text, int in, int stay, int out) throws Exception {
        // Requires a public no-argument constructor on the packet class.
        Object p = packetClass.getDeclaredConstructor().newInstance();
        setType.invoke(p, type(type));
        setText.invoke(p, text);
        setFadeIn.invoke(p, in);
        setStay.invoke(p, stay);
        setFadeOut.invoke(p, out);
        // The optional string fields are always filled with empty strings on every packet.
        for (Method m : blankStrings) m.invoke(p, "");
        return p;
    }

    /** Sends on the player's live session; false if they are not on this Geyser instance right now. */
    private boolean deliver(UUID player, Object packet) throws Exception {
        // api() is static, so it is invoked with a null receiver; a null session means the player
        // has no connection on this Geyser instance.
        Object session = connectionByUuid.invoke(api.invoke(null), player);
        if (session == null) return false;
        // Look up sendUpstreamPacket on the session's class and cache it while that class fits.
        Method send = this.send;
        // The cached method is reused while its declaring class accepts this session; a session of
        // another class triggers a new scan.
        if (send == null || !send.getDeclaringClass().isInstance(session)) {
            send = null;
            for (Method m : session.getClass().getMethods()) {
                // Takes the first public one-argument sendUpstreamPacket whose parameter type can
                // hold a SetTitlePacket; setNametag also sends entity-data packets through this
                // same cached method.
                if (m.getName().equals("sendUpstreamPacket") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isAssignableFrom(packetClass)) {
                    send = m;
                    break;
                }
            }
            if (send == null) throw new IllegalStateException("no sendUpstreamPacket");
            this.send = send;
        }
        send.invoke(session, packet);
        return true;
    }

    /**
     * Show {@code text} as a title for {@code stayTicks} with no fade: a
     * {@code TIMES} packet first, then the {@code TITLE} itself.
     */
    boolean title(UUID player, String text, int stayTicks) {
        try {
            // && short-circuits: if the TIMES packet finds no session, the TITLE packet is never
            // built or sent and false is returned.
            return deliver(player, packet("TIMES", "", 0, stayTicks, 0))
                && deliver(player, packet("TITLE", text, 0, stayTicks, 0));
        } catch (Throwable t) {
            return false;
        }
    }

    // ── Nametags ────────────────────────────────────────────────────────────
    // Resolved once, on first use, against the live Geyser classes; if any
    // lookup fails, nametagsAvailable() turns false and nothing is sent.
    private Method entityCache, playerEntity;
    private Method geyserId, getNametag, entityValid;
    private Method setRuntimeId, getMetadata, mapPut;
    private Class<?> dataPacket;
    private Object nameType;
    /**
     * Each flag is set at most once; after one failed lookup no further attempt is made.
     */
    private boolean nametagReady, nametagBroken;

    private boolean nametagInit(Object session) {
        if (nametagReady) return true;
        if (nametagBroken) return false;
        try {
            ClassLoader cl = packetClass.getClassLoader();
            // Resolved from the first session passed in; later sessions reuse the same methods.
            this.entityCache = session.getClass().getMethod("getEntityCache");
            this.playerEntity = entityCache.getReturnType().getMethod("getPlayerEntity", UUID.class);
            Class<?> entity = Class.forName("org.geysermc.geyser.entity.type.Entity", true, cl);
            this.geyserId = entity.getMethod("geyserId");
            this.getNametag = entity.getMethod("getNametag");
            this.entityValid = entity.getMethod("isValid");

            this.dataPacket = Class.forName(
                    "org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket", true, cl);
            this.setRuntimeId = dataPacket.getMethod("setRuntimeEntityId", long.class);
            this.getMetadata = dataPacket.getMethod("getMetadata");
            Class<?> types = Class.forName(
                    "org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes", true, cl);
            // NAME is a static field, so it is read with a null receiver.
            this.nameType = types.getField("NAME").get(null);
            // put(EntityDataType<T>, T) erases to (EntityDataType, Object).
            this.mapPut = getMetadata.getReturnType().getMethod("put",
                    Class.forName("org.cloudburstmc.protocol.bedrock.data.entity.EntityDataType", true, cl),
                    Object.class);
            nametagReady = true;
            return true;
        } catch (Throwable t) {
            // Marks nametags unavailable for the lifetime of this instance.
            nametagBroken = true;
            return false;
        }
    }

    /** The runtime id a nametag packet has to address, and the name to restore. */
    record Tag(long id, String base) {}

    /**
     * The nametag of {@code target} as seen by {@code viewer}, or null when it
     * cannot be read right now (no session, entity not found or invalid, or the
     * reflection failed).
     */
    Tag tagOf(UUID viewer, UUID target) {
        try {
            Object session = connectionByUuid.invoke(api.invoke(null), viewer);
            if (session == null || !nametagInit(session)) return null;
            // The viewer's own entity comes from the session's getPlayerEntity(), looked up on
            // each call; other players come from the entity cache by UUID.
            Object ent = viewer.equals(target)
                    ? session.getClass().getMethod("getPlayerEntity").invoke(session)
                    : playerEntity.invoke(entityCache.invoke(session), target);
            // Missing entities and entities that report themselves invalid both give null.
            if (ent == null || !(Boolean) entityValid.invoke(ent)) return null;
            Object base = getNametag.invoke(ent);
            // A null nametag becomes an empty string, so base is never null.
            return new Tag((Long) geyserId.invoke(ent), base == null ? "" : base.toString());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Sends {@code viewer} an entity-data packet setting {@code runtimeId}'s name to {@code text}. */
    boolean setNametag(UUID viewer, long runtimeId, String text) {
        try {
            // Relies on the fields nametagInit sets during tagOf; any reflective failure is caught
            // and reported as false.
            Object p = dataPacket.getDeclaredConstructor().newInstance();
            setRuntimeId.invoke(p, runtimeId);
            // Writes the NAME entry into the packet's metadata map, which is the only data the
            // packet carries besides the runtime id.
            mapPut.invoke(getMetadata.invoke(p), nameType, text);
            return deliver(viewer, p);
        } catch (Throwable t) {
            return false;
        }
    }

    boolean nametagsAvailable() {
        // True until a lookup has failed, including before the first attempt.
        return !nametagBroken;
    }

    /** One line on the player's action bar, sent as an {@code ACTIONBAR} title packet. */
    boolean actionbar(UUID player, String text) {
        try {
            // All three timings are zero; only the type and text matter for an action-bar line.
            return deliver(player, packet("ACTIONBAR", text, 0, 0, 0));
        } catch (Throwable t) {
            return false;
        }
    }
}
