/* Stand-in for Cumulus' org.geysermc.cumulus.response.CustomFormResponse: the values a player gave, by component index. */
package org.geysermc.cumulus.response;

public interface CustomFormResponse extends FormResponse {
    String asInput(int index);

    boolean asToggle(int index);

    int asDropdown(int index);

    float asSlider(int index);
}
