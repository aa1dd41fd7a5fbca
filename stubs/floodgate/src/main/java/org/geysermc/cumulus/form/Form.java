/* Stand-in for Cumulus' org.geysermc.cumulus.form.Form: a built form. */
package org.geysermc.cumulus.form;

public interface Form {
    String title();
}
