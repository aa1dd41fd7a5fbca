/* Stand-in for Simple Voice Chat's Entity/ServerPlayer wrappers: a Bukkit entity or player as the voice chat sees it. */
package standin.voicechat;

import de.maxhenkel.voicechat.api.ServerPlayer;

import java.util.UUID;

record VoiceEntity(org.bukkit.entity.Entity entity) implements ServerPlayer {
    @Override
    public UUID getUuid() {
        return entity.getUniqueId();
    }
}
