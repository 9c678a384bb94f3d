package entities;

import java.io.Serializable;

/**
 * Fields shared by transaction and bill rows. It is Serializable itself, so its fields travel with
 * a subclass put in an Intent.
 */
public class EMobileTransactionBase implements Serializable {
    public String DateString;
    public String TypeName;
}
