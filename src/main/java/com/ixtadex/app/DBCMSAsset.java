/*
 * Realm-stored asset record with a unique string id, a type, two int fields and a free-form info
 * string; DBCMSSection keeps ordered lists of these.
 */
package com.ixtadex.app;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class DBCMSAsset extends RealmObject {

	/**
	 * As primary key, id must be unique per asset.
	 */
	@PrimaryKey private String id;
	private String type;
	/**
	 * Indexed so that Realm queries filtering or sorting on starttime can use the index.
	 */
	@Index private int starttime;
	private int lastupdated;
	private String info;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getStarttime() {
		return starttime;
	}
	public void setStarttime(int starttime) {
		this.starttime = starttime;
	}
	public int getLastupdated() {
		return lastupdated;
	}
	public void setLastupdated(int lastupdated) {
		this.lastupdated = lastupdated;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	
}
