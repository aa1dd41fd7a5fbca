/* Stand-in for Cumulus' org.geysermc.cumulus.form.CustomForm: a form of components (labels, inputs, toggles, dropdowns, sliders). */
package org.geysermc.cumulus.form;

import java.util.List;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;
import standin.floodgate.StandInForm;

public interface CustomForm extends Form {
    static Builder builder() {
        return StandInForm.customBuilder();
    }

    /**
     * Cumulus also has overloads missing here, such as input with default text.
     */
    interface Builder extends FormBuilder<Builder, CustomForm, CustomFormResponse> {
        Builder label(String text);

        Builder input(String text, String placeholder);

        Builder toggle(String text, boolean defaultValue);

        Builder dropdown(String text, List<String> options);

        Builder slider(String text, float min, float max, int step, float defaultValue);
    }
}
