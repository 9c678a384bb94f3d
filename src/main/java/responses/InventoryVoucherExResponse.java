package responses;

/**
 * Callers only check that the reply parses, so no field is read.
 */
public class InventoryVoucherExResponse {
}
