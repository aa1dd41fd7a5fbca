/* Stand-in for Simple Voice Chat's VoicechatApi: wrapping game objects, distance, volume categories. */
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
    Entity fromEntity(Object entity);

    ServerLevel fromServerLevel(Object serverLevel);

    double getVoiceChatDistance();

    VolumeCategory.Builder volumeCategoryBuilder();
}
