package entities;

/**
 * Element type of EMobileItem.SerialNumbers. No code reads a member of it.
 */
public class EMobileItemSerialNo {
}
