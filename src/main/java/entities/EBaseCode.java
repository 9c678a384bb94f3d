/*
 * Serializable base that gives subclasses a numeric Code field.
 */
package entities;

import java.io.Serializable;

public class EBaseCode implements Serializable {
    public long Code;
}
