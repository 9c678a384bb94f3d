/*
 * Pairs a String key with a typed value; string conversion shows the value.
 */
package entities;

public class EKeyValuePair<K, V> {
    public String Key;
    public V Value;

    public EKeyValuePair() {
    }

    public EKeyValuePair(String key, V value) {
        Key = key;
        Value = value;
    }

    @Override
    public String toString() {
        // A null Value prints as an empty string instead of "null".
        return Value == null ? "" : Value.toString();
    }
}
