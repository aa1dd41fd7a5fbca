/*
 * Stand-in for Simple Voice Chat's Group and Group.Builder: a named voice group. A persistent group exists from
 * build() on; any other one once someone is in it, and it goes when its last member leaves.
 */
package standin.voicechat;

import de.maxhenkel.voicechat.api.Group;

import java.util.UUID;

public final class VoiceGroup implements Group {
    private final UUID id = UUID.randomUUID();
    private final String name;
    private final String password;
    private final Type type;
    private final boolean persistent;
    private final boolean hidden;

    private VoiceGroup(String name, String password, Type type, boolean persistent, boolean hidden) {
        this.name = name;
        this.password = password;
        this.type = type;
        this.persistent = persistent;
        this.hidden = hidden;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public Type getType() {
        return type;
    }

    static final class Builder implements Group.Builder {
        private final VoiceServer server;
        private String name;
        private String password;
        private Type type = Type.NORMAL;
        private boolean persistent;
        private boolean hidden;

        Builder(VoiceServer server) {
            this.server = server;
        }

        @Override
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        @Override
        public Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        @Override
        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        @Override
        public VoiceGroup build() {
            VoiceGroup group = new VoiceGroup(name, password, type, persistent, hidden);
            if (persistent) server.add(group);
            return group;
        }
    }
}
