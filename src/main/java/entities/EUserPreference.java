package entities;

/**
 * One saved setting of a user for a company, as text.
 */
public class EUserPreference {
    public long CompanyID;
    public String Key;
    public String Value;
}
