package io.garravio.bitradio;

/**
 * One row of the profile or masternode list: the icon name, the title shown, its value and the
 * background colour as hex digits without the leading '#'.
 */
public class ProfileDataModel {

    private final String name;
    private final String description;
    private final String value;
    private final String color;

    public ProfileDataModel(String name, String description, String value, String color) {
        this.name = name;
        this.description = description;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
