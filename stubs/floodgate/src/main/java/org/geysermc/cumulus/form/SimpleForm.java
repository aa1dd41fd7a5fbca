/* Stand-in for Cumulus' org.geysermc.cumulus.form.SimpleForm: a form of text and a list of buttons. */
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;
import standin.floodgate.StandInForm;

public interface SimpleForm extends Form {
    static Builder builder() {
        return StandInForm.simpleBuilder();
    }

    interface Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {
        Builder content(String content);

        Builder button(String text, FormImage.Type type, String data);
    }
}
