/* Part of the Paper stand-in: renders Adventure components as the plain text the stand-in prints. */
package standin.paper;

import java.text.MessageFormat;
import java.util.Locale;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.TranslationRegistry;

final class Text {
    static {
        TranslationRegistry r = TranslationRegistry.create(Key.key("standin", "paper"));
        r.register("multiplayer.player.joined", Locale.US, new MessageFormat("{0} joined the game"));
        r.register("multiplayer.player.left", Locale.US, new MessageFormat("{0} left the game"));
        GlobalTranslator.translator().addSource(r);
    }

    private Text() {
    }

    static String plain(Component c) {
        // Components always render in US English, whatever the player's locale.
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(c, Locale.US));
    }
}
