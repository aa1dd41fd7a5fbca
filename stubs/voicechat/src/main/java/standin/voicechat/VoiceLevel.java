/* Stand-in for Simple Voice Chat's ServerLevel wrapper: a Bukkit world as the voice chat sees it. */
package standin.voicechat;

import de.maxhenkel.voicechat.api.ServerLevel;
import org.bukkit.World;

record VoiceLevel(World world) implements ServerLevel {
}
