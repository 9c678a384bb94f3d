package entities;

/**
 * Shared Code field for the entities that extend it. EMobileAccountEx declares its own Code
 * instead.
 */
public class EBaseCode {
    public long Code;
}
