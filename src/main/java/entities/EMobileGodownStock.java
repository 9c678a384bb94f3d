/*
 * Serializable closing stock of one godown, given by code and name.
 */
package entities;

import java.io.Serializable;

public class EMobileGodownStock implements Serializable {
    public long GodownCode;
    public String GodownName;
    public double ClosingStock;
}
