/* Stand-in for Simple Voice Chat's BukkitVoicechatService: found in the Bukkit ServicesManager, takes plugins. */
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
