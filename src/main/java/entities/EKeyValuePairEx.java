/*
 * Pairs a String key with an untyped value and an optional Tag object for extra data; string
 * conversion shows only the value.
 */
package entities;

public class EKeyValuePairEx {
    /**
     * With the no-argument constructor, Key starts empty and Value and Tag start null.
     */
    public String Key = "";
    public Object Value = null;
    public Object Tag = null;

    public EKeyValuePairEx() {
    }

    public EKeyValuePairEx(String key, Object value) {
        Key = key;
        Value = value;
        Tag = null;
    }

    public EKeyValuePairEx(String key, Object value, Object tag) {
        Key = key;
        Value = value;
        Tag = tag;
    }

    @Override
    public String toString() {
        // A null Value yields an empty string.
        return Value == null ? "" : Value.toString();
    }
}
