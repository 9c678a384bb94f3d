package business;

import android.content.Context;

/**
 * Abstract layer that keeps its inventory data-access object in a typed field and also passes it
 * to the superclass.
 */
public abstract class MobileInventoryVoucher extends MobileVoucher {
	database.MobileInventoryVoucher dal;
	public MobileInventoryVoucher(Context context, database.MobileInventoryVoucher dal) {
		super(context, dal);
		this.dal = dal;
	}
}
