package unnamed;

/**
 * One field of a front-end form page. kind 6 is a ChoiceGroup of options, 7 a DateField, 8 a
 * TextField (description is the initial text, value the maximum size, level the constraints) and
 * 9 a plain string. name is the label and the key the value is sent under.
 */
public final class EntryData {
    public byte kind;
    public String name;
    public String[] options;
    public String description;
    public int value;
    public int level;
}
