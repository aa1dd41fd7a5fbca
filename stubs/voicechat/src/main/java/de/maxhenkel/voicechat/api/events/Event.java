/* Stand-in for Simple Voice Chat's Event: every voice chat event; some can be cancelled. */
package de.maxhenkel.voicechat.api.events;

public interface Event {
    /** Cancels the event if it can be cancelled; returns whether it was. */
    boolean cancel();
}
