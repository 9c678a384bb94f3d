/*
 * Shared base holding an Android context and a data-access object; each subclass must implement
 * destroy.
 */
package business;

import android.content.Context;

public abstract class Base {
	protected final Context context;
	database.Base dal;
	public Base(Context context, database.Base dal) {
		this.context = context;
		this.dal = dal;
	}
	
	public abstract void destroy();
	
	/**
	 * Returns name when printName is null or only whitespace, so "  " falls back to name.
	 */
	protected String getPrintName(String name, String printName) {
		return (printName == null || printName.trim().isEmpty()) ? name : printName;
	}
}
