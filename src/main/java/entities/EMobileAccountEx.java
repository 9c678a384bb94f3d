/*
 * Reduced account line holding only code, name, narration and amount.
 */
package entities;

public class EMobileAccountEx {

    public long Code;
    public String AccountName;
    public String ShortNarration;
    public double Amount;
}
