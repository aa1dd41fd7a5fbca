/* Stand-in for Floodgate's org.geysermc.floodgate.util.DeviceOs: the platform a Bedrock player plays on. */
package org.geysermc.floodgate.util;

public enum DeviceOs {
    UNKNOWN,
    GOOGLE,
    IOS,
    OSX,
    AMAZON,
    GEARVR,
    HOLOLENS,
    UWP,
    WIN32,
    DEDICATED,
    TVOS,
    PS4,
    NX,
    XBOX,
    WINDOWS_PHONE,
    LINUX
}
