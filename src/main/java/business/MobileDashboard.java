/*
 * Supplies dashboard data. It offers a fixed list of date-range choices, and it passes load and
 * save calls, keyed by mid and a type byte, to database.MobileDashboard. destroy closes the
 * data-access object held in this class.
 */
package business;

import android.content.Context;

import entities.EKeyValuePair;
import entities.EMobileDashboard;

import java.util.ArrayList;
import java.util.List;

public class MobileDashboard extends Base {
	database.MobileDashboard dal;

	public MobileDashboard(Context context) {
		super(context, new database.MobileDashboard(context));
		// Hides Base.dal with a second, separately constructed instance; destroy closes this one.
		dal = new database.MobileDashboard(context);
	}

	@Override
	public void destroy() {
		if (dal != null) dal.close();
	}
	

	/**
	 * Builds a new list on each call; keys are the strings "1" to "8" in the order shown, so This
	 * Month has key "4".
	 */
	public List<EKeyValuePair> listDateTypes() {
		List<EKeyValuePair> ekeyvalueparis = new ArrayList<EKeyValuePair>();

		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(1), "Today"));
		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(2), "Yesterday"));
		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(3), "This Week"));
		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(4), "This Month"));
		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(5), "Last Month"));
		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(6), "This Quarter"));
		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(7), "This Year"));
		ekeyvalueparis.add(new EKeyValuePair(String.valueOf(8), "Last Year"));

		return ekeyvalueparis;
	}

	public EMobileDashboard get(long mid, byte type) {
		return dal.get(mid, type);
	}

	public void save(long mid, byte type, EMobileDashboard data) {
		dal.save(mid, type, data);
	}
}
