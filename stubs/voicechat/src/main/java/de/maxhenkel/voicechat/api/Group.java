/* Stand-in for Simple Voice Chat's Group, with its Type constants and Builder. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();

    boolean hasPassword();

    boolean isPersistent();

    boolean isHidden();

    Type getType();

    /**
     * Only two types here; Simple Voice Chat also has ISOLATED.
     */
    interface Type {
        Type NORMAL = new Type() {
            @Override
            public String toString() {
                return "normal";
            }
        };
        Type OPEN = new Type() {
            @Override
            public String toString() {
                return "open";
            }
        };
    }

    interface Builder {
        Builder setName(String name);

        Builder setPassword(String password);

        Builder setType(Type type);

        Builder setPersistent(boolean persistent);

        Builder setHidden(boolean hidden);

        Group build();
    }
}
