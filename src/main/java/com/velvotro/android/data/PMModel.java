package com.velvotro.android.data;

import java.util.ArrayList;

/** This class is a generic object to hold different typed Data Models.
 *  It contains the fields that are common to all the different Data Models 
 *  and an array list for the rest of the fields needed in the table. */
public class PMModel {
	
	/** Name of the Data Model */
	private String name;
	
	/** id of the Data Model */
	private int id;
	
	/** time when the Data Model was last updated */
	private String updateTime;
	
	/** number of seconds the Data Model stays valid, 0 for no expiration */
	private String expireRelative;
	
	/** array containing the remaining fields needed to interpret the Data Model */
	private ArrayList<String> modelPropArr;
	
	public PMModel(){
		// No expiry can be set later, so such a model does not expire.
		this(null, 0, null, "0", new ArrayList<String>());
	}
	public PMModel(String name, int id, String updateTime, String expireRelative, ArrayList<String> modelPropArr) {
		super();
		this.name = name;
		this.id = id;
		this.updateTime = updateTime;
		this.expireRelative = expireRelative;
		this.modelPropArr = modelPropArr;
	}
	public PMModel(String name, int id, String updateTime, String expireRelative) {
		this(name,id, updateTime, expireRelative, new ArrayList<String>());
	}
	
	/** 
	 * Get the absolute time when the Data Model information will expire
	 * @return the time until which the Data Model should 
	 * be considered valid in milliseconds after January 1, 1970 (midnight UTC/GMT),
	 * or 0 if it does not expire
	 */
	public long getExpireAbsolute() {
		// Throws NumberFormatException when expireRelative is null or not a number.
		long iExpire = Long.valueOf(expireRelative);
		if (iExpire!=0) {
			//the current time in milliseconds
			long now = System.currentTimeMillis();
			// Seconds become an absolute time: 60 gives now + 60000 ms; 0 stays 0 for no
			// expiration.
			iExpire = iExpire*1000 + now;
		}
		return iExpire;
	}
	
	public int getId() {
		return this.id;
	}
	
	public ArrayList<String> getModelPropArr() {
		return this.modelPropArr;
	}
	
	public String getName() {
		return this.name;
	}

	public String getUpdateTime() {
		return this.updateTime;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setModelPropArr(ArrayList<String> modelPropArr) {
		this.modelPropArr = modelPropArr;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @param updateTime  the updateTime to set
	 */
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	@Override
	public String toString() {
		return "Name: " + this.name + " id: " + this.id + " updatetime:" + this.updateTime + " expireRelative:" + this.expireRelative + " expireAbsolute:" + this.getExpireAbsolute();
	}
}
