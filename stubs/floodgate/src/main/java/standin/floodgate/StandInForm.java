/*
 * Stand-in for Cumulus' built forms and their builders (SimpleForm, ModalForm, CustomForm): keeps what was
 * built, prints it as lines, and turns a typed answer into the response its handlers get.
 */
package standin.floodgate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.FormResponse;
import org.geysermc.cumulus.response.ModalFormResponse;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

public abstract class StandInForm<R extends FormResponse> implements Form {
    private final String title;
    private final String content;
    private final Consumer<R> valid;
    private final Runnable closedOrInvalid;

    private StandInForm(Base<?, ?, R> b) {
        title = b.title;
        content = b.content;
        valid = b.valid;
        closedOrInvalid = b.closedOrInvalid;
    }

    public static SimpleForm.Builder simpleBuilder() {
        return new SimpleBuilder();
    }

    public static ModalForm.Builder modalBuilder() {
        return new ModalBuilder();
    }

    public static CustomForm.Builder customBuilder() {
        return new CustomBuilder();
    }

    @Override
    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    /** "simple", "modal" or "custom". */
    public abstract String kind();

    /** The buttons of a simple form, button1 and button2 of a modal form; none for a custom form. */
    public List<String> buttons() {
        return List.of();
    }

    /** A custom form's components by index, as printed (e.g. "input: Group name (My crew)"). */
    public List<String> components() {
        return List.of();
    }

    /** The form as printed, without colour codes: title, content lines (indented), then numbered buttons or components. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add(plain(title));
        if (!content.isEmpty()) for (String l : content.split("\n", -1)) out.add("  " + plain(l));
        out.addAll(choices());
        return out;
    }

    abstract List<String> choices();

    /** The response an answer gives, or null when it does not fit the form. */
    abstract R response(String answer);

    /** Answers the form: "close" closes it, anything else is read by the form's kind; runs the handler it leads to. */
    void answer(String answer) {
        // The answer here is console text, not a reply from a Bedrock client as in Cumulus:
        // "close" in any case stands for the player shutting the form, and any other text goes to
        // the form kind's parser, with null sending control to the closed-or-invalid handler.
        R r = answer.trim().equalsIgnoreCase("close") ? null : response(answer.trim());
        if (r != null) {
            if (valid != null) valid.accept(r);
        } else if (closedOrInvalid != null) {
            closedOrInvalid.run();
        }
    }

    static String plain(String s) {
        // Section-sign colour codes are stripped because the form is printed to the console,
        // whereas a Bedrock client would render them as colours.
        return s == null ? "" : s.replaceAll("§.", "").replace("\n", " / ");
    }

    private static int index(String answer, int size) {
        try {
            int i = Integer.parseInt(answer);
            return i >= 0 && i < size ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String number(float f) {
        return f == Math.rint(f) ? String.valueOf((long) f) : String.valueOf(f);
    }

    /* ---------- simple ---------- */

    private static final class Simple extends StandInForm<SimpleFormResponse> implements SimpleForm {
        private final List<String> buttons;

        Simple(SimpleBuilder b) {
            super(b);
            buttons = List.copyOf(b.buttons);
        }

        @Override
        public String kind() {
            return "simple";
        }

        @Override
        public List<String> buttons() {
            return buttons;
        }

        @Override
        List<String> choices() {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < buttons.size(); i++) out.add("[" + i + "] " + plain(buttons.get(i)));
            return out;
        }

        @Override
        SimpleFormResponse response(String answer) {
            int i = index(answer, buttons.size());
            return i < 0 ? null : () -> i;
        }
    }

    /* ---------- modal ---------- */

    private static final class Modal extends StandInForm<ModalFormResponse> implements ModalForm {
        private final String button1, button2;

        Modal(ModalBuilder b) {
            super(b);
            button1 = b.button1;
            button2 = b.button2;
        }

        @Override
        public String kind() {
            return "modal";
        }

        @Override
        public List<String> buttons() {
            return List.of(button1, button2);
        }

        @Override
        List<String> choices() {
            return List.of("[true] " + plain(button1), "[false] " + plain(button2));
        }

        @Override
        ModalFormResponse response(String answer) {
            if (answer.equalsIgnoreCase("true")) return () -> true;
            if (answer.equalsIgnoreCase("false")) return () -> false;
            return null;
        }
    }

    /* ---------- custom ---------- */

    private record Part(String type, String text, String placeholder, List<String> options,
                        float min, float max, int step, Object value) {
        String describe() {
            return switch (type) {
                case "input" -> "input: " + text + " (" + placeholder + ")";
                case "toggle" -> "toggle: " + text + " = " + value;
                case "dropdown" -> {
                    List<String> o = new ArrayList<>();
                    for (int i = 0; i < options.size(); i++) o.add(i + " " + options.get(i));
                    yield "dropdown: " + text + " = " + value + " [" + String.join(", ", o) + "]";
                }
                case "slider" -> "slider: " + text + " = " + number((Float) value)
                        + " (" + number(min) + ".." + number(max) + " step " + step + ")";
                default -> "label: " + text;
            };
        }

        /** The value a typed answer gives this component; null when it does not fit. */
        Object read(String v) {
            if (v.isEmpty()) return value;
            switch (type) {
                case "input":
                    return v;
                case "toggle":
                    if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes")) return true;
                    if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("no")) return false;
                    return null;
                case "slider":
                    try {
                        float f = Float.parseFloat(v);
                        // The step is not checked, so on a 0..10 slider with step 5 the answer 2.5
                        // is accepted, though a Bedrock client slider only offers stepped values.
                        return f >= min && f <= max ? f : null;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "dropdown":
                    int i = index(v, options.size());
                    if (i >= 0) return i;
                    // Besides an index, the option text matches in any case with colour codes
                    // stripped; with options Red and Blue, both "1" and "blue" give 1.
                    for (int k = 0; k < options.size(); k++) if (plain(options.get(k)).equalsIgnoreCase(v)) return k;
                    return null;
                default:
                    return value;
            }
        }
    }

    private static final class Custom extends StandInForm<CustomFormResponse> implements CustomForm {
        private final List<Part> parts;

        Custom(CustomBuilder b) {
            super(b);
            parts = List.copyOf(b.parts);
        }

        @Override
        public String kind() {
            return "custom";
        }

        @Override
        public List<String> components() {
            return parts.stream().map(Part::describe).toList();
        }

        @Override
        List<String> choices() {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) out.add("[" + i + "] " + plain(parts.get(i).describe()));
            return out;
        }

        /**
         * Comma-separated values in component order: one per component, or one per non-label component;
         * fewer leave the rest at their defaults, an empty value keeps a default, "-" keeps them all.
         */
        @Override
        CustomFormResponse response(String answer) {
            Object[] values = new Object[parts.size()];
            for (int i = 0; i < values.length; i++) values[i] = parts.get(i).value();
            String[] given = answer.equals("-") ? new String[0] : answer.split(",", -1);
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++)
                if (given.length == parts.size() || !parts.get(i).type().equals("label")) slots.add(i);
            if (given.length > slots.size()) return null;
            for (int k = 0; k < given.length; k++) {
                int i = slots.get(k);
                Object v = parts.get(i).read(given[k].trim());
                if (v == null && !parts.get(i).type().equals("label")) return null;
                values[i] = v;
            }
            return new CustomFormResponse() {
                @Override
                public String asInput(int index) {
                    return (String) values[index];
                }

                @Override
                public boolean asToggle(int index) {
                    return (Boolean) values[index];
                }

                @Override
                public int asDropdown(int index) {
                    return (Integer) values[index];
                }

                @Override
                public float asSlider(int index) {
                    return (Float) values[index];
                }
            };
        }
    }

    /* ---------- builders ---------- */

    private abstract static class Base<B extends FormBuilder<B, F, R>, F extends Form, R extends FormResponse>
            implements FormBuilder<B, F, R> {
        String title = "";
        String content = "";
        Consumer<R> valid;
        Runnable closedOrInvalid;

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }

        @Override
        public B title(String title) {
            this.title = title;
            return self();
        }

        @Override
        public B validResultHandler(Consumer<R> handler) {
            valid = handler;
            return self();
        }

        @Override
        public B closedOrInvalidResultHandler(Runnable handler) {
            closedOrInvalid = handler;
            return self();
        }
    }

    private static final class SimpleBuilder extends Base<SimpleForm.Builder, SimpleForm, SimpleFormResponse>
            implements SimpleForm.Builder {
        final List<String> buttons = new ArrayList<>();

        @Override
        public SimpleForm.Builder content(String content) {
            this.content = content;
            return this;
        }

        @Override
        public SimpleForm.Builder button(String text, FormImage.Type type, String data) {
            // The image type and data are dropped, so no button carries an image, unlike Cumulus,
            // which keeps the image with the button.
            buttons.add(text);
            return this;
        }

        @Override
        public SimpleForm build() {
            return new Simple(this);
        }
    }

    private static final class ModalBuilder extends Base<ModalForm.Builder, ModalForm, ModalFormResponse>
            implements ModalForm.Builder {
        String button1 = "";
        String button2 = "";

        @Override
        public ModalForm.Builder content(String content) {
            this.content = content;
            return this;
        }

        @Override
        public ModalForm.Builder button1(String text) {
            button1 = text;
            return this;
        }

        @Override
        public ModalForm.Builder button2(String text) {
            button2 = text;
            return this;
        }

        @Override
        public ModalForm build() {
            return new Modal(this);
        }
    }

    private static final class CustomBuilder extends Base<CustomForm.Builder, CustomForm, CustomFormResponse>
            implements CustomForm.Builder {
        final List<Part> parts = new ArrayList<>();

        private CustomForm.Builder add(Part p) {
            parts.add(p);
            return this;
        }

        @Override
        public CustomForm.Builder label(String text) {
            return add(new Part("label", text, "", List.of(), 0, 0, 0, null));
        }

        @Override
        public CustomForm.Builder input(String text, String placeholder) {
            return add(new Part("input", text, placeholder, List.of(), 0, 0, 0, ""));
        }

        @Override
        public CustomForm.Builder toggle(String text, boolean defaultValue) {
            return add(new Part("toggle", text, "", List.of(), 0, 0, 0, defaultValue));
        }

        @Override
        public CustomForm.Builder dropdown(String text, List<String> options) {
            return add(new Part("dropdown", text, "", List.copyOf(options), 0, 0, 0, 0));
        }

        @Override
        public CustomForm.Builder slider(String text, float min, float max, int step, float defaultValue) {
            return add(new Part("slider", text, "", List.of(), min, max, step, defaultValue));
        }

        @Override
        public CustomForm build() {
            return new Custom(this);
        }
    }
}
