/* Stand-in for Cumulus' org.geysermc.cumulus.response.FormResponse: what a player answered to a form. */
package org.geysermc.cumulus.response;

public interface FormResponse {
}
