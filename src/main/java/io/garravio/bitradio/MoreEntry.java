package io.garravio.bitradio;

/**
 * A More-list row whose text and description are given at construction, as opposed to InAppEntry,
 * which takes them from a product.
 */
public class MoreEntry extends MoreParentEntry {

    private final String text;
    private final String description;

    public MoreEntry(String text, String description) {
        this.text = text;
        this.description = description;
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }
}
