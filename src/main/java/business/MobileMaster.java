/*
 * Abstract base for master-data business classes. It passes status, lock and error lookups by id
 * to database.MobileMaster. It also offers fixed pick-lists of call statuses, sub-statuses and
 * next actions as key and label pairs. Each pick-list method returns null unless mid is positive;
 * otherwise it builds a new list whose keys are numeric strings, kept in the order shown rather
 * than numeric order. Subclasses supply the concrete data-access object and implement destroy.
 */
package business;

import android.content.Context;

import entities.EKeyValuePair;

import java.util.ArrayList;
import java.util.List;

public abstract class MobileMaster extends Base {
	/**
	 * Hides Base.dal with the master-specific type; both hold the object passed to the
	 * constructor.
	 */
	database.MobileMaster dal;
	public MobileMaster(Context context, database.MobileMaster dal) {
		super(context, dal);
		this.dal = dal;
	}

	public byte getStatus(long id) {
		return dal.getStatus(id);
	}

	public void setStatus(long id, byte status) {
		dal.setStatus(id, status);
	}

	public byte getLock(long id) {
		return dal.getLock(id);
	}

	public void setLock(long id, byte lock) {
		dal.setLock(id, lock);
	}

	public String getError(long id) {
		return dal.getError(id);
	}
	
	
	/**
	 * For mid 0 or below this returns null, not an empty list, so callers must check; for mid 5 it
	 * returns Open with key "0" and Closed with key "1".
	 */
	public List<EKeyValuePair> LoadCallStatus(long mid) {
		List<EKeyValuePair> ekeyvalueparis = null;
		if (mid > 0) {
			ekeyvalueparis = new ArrayList<EKeyValuePair>();
			
			EKeyValuePair ekeyvaluepair = new EKeyValuePair(
					String.valueOf(0), "Open");
			ekeyvalueparis.add(ekeyvaluepair);
			
			EKeyValuePair ekeyvaluepair1 = new EKeyValuePair(
					String.valueOf(1), "Closed");
			ekeyvalueparis.add(ekeyvaluepair1);
		}
		return ekeyvalueparis;
	}
	
	/**
	 * Keys are "1201", "308" and "1200" in that order, so sorting by key would change the
	 * displayed order.
	 */
	public List<EKeyValuePair> LoadCallSubStatusForClosedCall(long mid) {
		List<EKeyValuePair> ekeyvalueparis = null;
		if (mid > 0) {
			ekeyvalueparis = new ArrayList<EKeyValuePair>();
			
			EKeyValuePair ekeyvaluepair1 = new EKeyValuePair(
					String.valueOf(1201), "Cancelled");
			ekeyvalueparis.add(ekeyvaluepair1);
			
			EKeyValuePair ekeyvaluepair3 = new EKeyValuePair(
					String.valueOf(308), "Successful");
			ekeyvalueparis.add(ekeyvaluepair3);
			
			EKeyValuePair ekeyvaluepair2 = new EKeyValuePair(
					String.valueOf(1200), "Unsuccessful");
			ekeyvalueparis.add(ekeyvaluepair2);
		}
		return ekeyvalueparis;
	}
	
	/**
	 * Same null rule for a non-positive mid; keys are "309", "1202" and "1203".
	 */
	public List<EKeyValuePair> LoadCallSubStatusForOpenCall(long mid) {
		List<EKeyValuePair> ekeyvalueparis = null;
		if (mid > 0) {
			ekeyvalueparis = new ArrayList<EKeyValuePair>();
			
			EKeyValuePair ekeyvaluepair = new EKeyValuePair(
					String.valueOf(309), "Active");
			ekeyvalueparis.add(ekeyvaluepair);
			
			EKeyValuePair ekeyvaluepair1 = new EKeyValuePair(
					String.valueOf(1202), "Hold");
			ekeyvalueparis.add(ekeyvaluepair1);
			
			EKeyValuePair ekeyvaluepair2 = new EKeyValuePair(
					String.valueOf(1203), "Under Process");
			ekeyvalueparis.add(ekeyvaluepair2);
		
		}
		return ekeyvalueparis;
	}
	
	/**
	 * Five actions listed in label order, not key order; Specify Later has key "351", while the
	 * others use keys from 1209 to 1212.
	 */
	public List<EKeyValuePair> LoadCallNextAction(long mid) {
		List<EKeyValuePair> ekeyvalueparis = null;
		if (mid > 0) {
			ekeyvalueparis = new ArrayList<EKeyValuePair>();
			
			EKeyValuePair ekeyvaluepair = new EKeyValuePair(
					String.valueOf(1209), "Call");
			ekeyvalueparis.add(ekeyvaluepair);
			
			EKeyValuePair ekeyvaluepair1 = new EKeyValuePair(
					String.valueOf(1211), "E-Mail");
			ekeyvalueparis.add(ekeyvaluepair1);
			
			EKeyValuePair ekeyvaluepair2 = new EKeyValuePair(
					String.valueOf(1210), "SMS");
			ekeyvalueparis.add(ekeyvaluepair2);
			
			EKeyValuePair ekeyvaluepair3 = new EKeyValuePair(
					String.valueOf(351), "Specify Later");
			ekeyvalueparis.add(ekeyvaluepair3);
			
			EKeyValuePair ekeyvaluepair4= new EKeyValuePair(
					String.valueOf(1212), "Visit");
			ekeyvalueparis.add(ekeyvaluepair4);
		}
		return ekeyvalueparis;
	}
}
