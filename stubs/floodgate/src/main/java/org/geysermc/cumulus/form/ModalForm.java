/* Stand-in for Cumulus' org.geysermc.cumulus.form.ModalForm: a form of text and two buttons. */
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.ModalFormResponse;
import standin.floodgate.StandInForm;

public interface ModalForm extends Form {
    static Builder builder() {
        return StandInForm.modalBuilder();
    }

    interface Builder extends FormBuilder<Builder, ModalForm, ModalFormResponse> {
        Builder content(String content);

        Builder button1(String text);

        Builder button2(String text);
    }
}
