package enums;

/**
 * Where a line goes on the Bluetooth printer. The names keep the ALLIGN spelling the callers use.
 */
public enum TextAlignment {
    LEFT_ALLIGN,
    CENTER_ALLIGN,
    RIGHT_ALLIGN
}
