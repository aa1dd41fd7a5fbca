/* Stand-in for Cumulus' org.geysermc.cumulus.response.ModalFormResponse: which of the two buttons a player tapped. */
package org.geysermc.cumulus.response;

public interface ModalFormResponse extends FormResponse {
    boolean clickedFirst();
}
