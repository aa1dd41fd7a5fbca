/* Stand-in for Cumulus' org.geysermc.cumulus.util.FormImage: the image on a form button. */
package org.geysermc.cumulus.util;

public interface FormImage {
    enum Type {
        PATH,
        URL
    }
}
