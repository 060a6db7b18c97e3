package leblanc.controller;

/**
 * One entry of a group's schedule as DecorConf.ToArray() gives it: its text ("dd/MM" for a date,
 * "HHhMM" for a time, "" when unset) and its index in that array.
 */
public class ExceptionModel {

    private String value;
    private int index;

    public ExceptionModel(String value, int index) {
        this.value = value;
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }
}
