package entities;

public class EKeyValuePair {
    public String Key;
    public Object Value;

    public EKeyValuePair() {
    }

    public EKeyValuePair(String key, Object value) {
        Key = key;
        Value = value;
    }

    /**
     * Shows only Value, and a null Value gives an empty string rather than "null".
     */
    @Override
    public String toString() {
        return Value == null ? "" : Value.toString();
    }
}
