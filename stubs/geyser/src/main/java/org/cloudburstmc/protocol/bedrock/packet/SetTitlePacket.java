/* Stand-in for Cloudburst Protocol's SetTitlePacket: a title, action bar or title timing sent to a Bedrock client. */
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Unlike Cloudburst Protocol's packet, Type has only three kinds, xuid, platform id and filtered
 * text have no getters, and toString gives one short line instead of every field.
 */
public class SetTitlePacket implements BedrockPacket {
    public enum Type {
        TITLE,
        ACTIONBAR,
        TIMES
    }

    private Type type;
    private String text = "";
    private int fadeInTime;
    private int stayTime;
    private int fadeOutTime;
    private String xuid = "";
    private String platformOnlineId = "";
    private String filteredTitleText = "";

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFadeInTime() {
        return fadeInTime;
    }

    public void setFadeInTime(int fadeInTime) {
        this.fadeInTime = fadeInTime;
    }

    public int getStayTime() {
        return stayTime;
    }

    public void setStayTime(int stayTime) {
        this.stayTime = stayTime;
    }

    public int getFadeOutTime() {
        return fadeOutTime;
    }

    public void setFadeOutTime(int fadeOutTime) {
        this.fadeOutTime = fadeOutTime;
    }

    public void setXuid(String xuid) {
        this.xuid = xuid;
    }

    public void setPlatformOnlineId(String platformOnlineId) {
        this.platformOnlineId = platformOnlineId;
    }

    public void setFilteredTitleText(String filteredTitleText) {
        this.filteredTitleText = filteredTitleText;
    }

    /** As the stand-in records it: "title: text", "actionbar: text" or "times: in stay out". */
    @Override
    public String toString() {
        return type == Type.TIMES
                ? "times: " + fadeInTime + " " + stayTime + " " + fadeOutTime
                : (type == Type.ACTIONBAR ? "actionbar: " : "title: ") + text;
    }
}
