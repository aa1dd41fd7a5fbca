/*
 * Turns Floodgate's data for a player UUID into a coarse device class or the Bedrock gamertag, and
 * returns null for Java players, unknown values and any failure.
 */
package stream.nexusv2.bridge;

import java.util.UUID;

import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Floodgate lookups behind {@link Throwable}, so a missing or changed
 * Floodgate yields {@code null} instead of an error.
 */
final class FloodgateHook {

    /**
     * Static helpers only; not instantiable.
     */
    private FloodgateHook() {}

    /**
     * The device class ("mobile", "console" or "desktop") of a Floodgate
     * (Bedrock) player, or {@code null} for a Java player, an unknown device
     * or Floodgate absent.
     */
    static String device(UUID uuid) {
        // Catching Throwable also covers linkage errors such as NoClassDefFoundError, so missing
        // Floodgate classes give null instead of an error.
        try {
            FloodgateApi api = FloodgateApi.getInstance();
            // Java players and a missing API return before getPlayer is called.
            if (api == null || !api.isFloodgatePlayer(uuid)) return null;
            FloodgatePlayer p = api.getPlayer(uuid);
            // A player with no reported OS is treated the same as an unknown device.
            if (p == null || p.getDeviceOs() == null) return null;
            // Matched by constant name, so unknown constants fall to null.
            return switch (p.getDeviceOs().name()) {
                case "GOOGLE", "IOS", "AMAZON", "WINDOWS_PHONE" -> "mobile";
                case "PS4", "NX", "XBOX", "TVOS" -> "console";
                case "OSX", "GEARVR", "HOLOLENS", "UWP", "WIN32", "DEDICATED", "LINUX" -> "desktop";
                default -> null;
            };
        } catch (Throwable t) {
            return null; // not a Bedrock path on this runtime: fail closed
        }
    }

    /** The Bedrock gamertag a Floodgate player is signed in with ({@code null} for Java / Floodgate absent). */
    static String bedrockName(UUID uuid) {
        try {
            FloodgateApi api = FloodgateApi.getInstance();
            if (api == null || !api.isFloodgatePlayer(uuid)) return null;
            FloodgatePlayer p = api.getPlayer(uuid);
            // Bedrock players get getUsername(); a missing player entry gives null.
            return p != null ? p.getUsername() : null;
        } catch (Throwable t) {
            return null; // not a Bedrock path on this runtime: fail closed
        }
    }
}
