package ru.zenmerel.dacarpro;

/**
 * A name and value pair shown in one cell of ParamOBDGridViewAdapter.
 */
public class OBDParam {

    private String name, value;

    public OBDParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
