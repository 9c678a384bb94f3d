package entities;

public class EMobileParameterValue {
    public String Name;
    public String Alias;
    public double ConversionFactor;

    /**
     * Returns Name unchanged, so a null Name gives null. Drop-down lists show this text.
     */
    @Override
    public String toString() {
        return Name;
    }
}
