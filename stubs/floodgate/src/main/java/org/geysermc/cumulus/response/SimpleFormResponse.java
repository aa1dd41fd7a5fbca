/* Stand-in for Cumulus' org.geysermc.cumulus.response.SimpleFormResponse: the button a player tapped. */
package org.geysermc.cumulus.response;

public interface SimpleFormResponse extends FormResponse {
    int clickedButtonId();
}
