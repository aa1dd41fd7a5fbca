/* Stand-in for Simple Voice Chat's VolumeCategory: a volume slider, made with its Builder. */
package de.maxhenkel.voicechat.api;

public interface VolumeCategory {
    String getId();

    interface Builder {
        Builder setId(String id);

        Builder setName(String name);

        Builder setDescription(String description);

        VolumeCategory build();
    }
}
