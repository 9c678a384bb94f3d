/*
 * Abstract layer that keeps its accounting data-access object in a typed field and also passes it
 * to the superclass.
 */
package business;

import android.content.Context;

public abstract class MobileAccountingVoucher extends MobileVoucher {
	database.MobileAccountingVoucher dal;
	public MobileAccountingVoucher(Context context, database.MobileAccountingVoucher dal) {
		super(context, dal);
		this.dal = dal;
	}
}
