/* Stand-in for Simple Voice Chat's ServerLevel: a world as the voice chat sees it. */
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
}
