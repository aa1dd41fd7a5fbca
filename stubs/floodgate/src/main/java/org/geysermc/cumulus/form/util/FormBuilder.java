/* Stand-in for Cumulus' org.geysermc.cumulus.form.util.FormBuilder: what every form builder has (title, result handlers, build). */
package org.geysermc.cumulus.form.util;

import java.util.function.Consumer;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.FormResponse;

public interface FormBuilder<B extends FormBuilder<B, F, R>, F extends Form, R extends FormResponse> {
    B title(String title);

    /** Runs with the response when the player answered the form. */
    B validResultHandler(Consumer<R> handler);

    /** Runs when the player closed the form or sent an answer that does not fit it. */
    B closedOrInvalidResultHandler(Runnable handler);

    F build();
}
