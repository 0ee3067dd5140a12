/*
 * Realm record for one menu entry, unique by name. GCMNotifyService reads these to choose a
 * notification's heading: only items with pos below 1000 count, in pos order; a "cms" item matches
 * when a pushed section starts with its data, a "keyword" item only on an exact match, and only
 * items with push set take part.
 */
package com.ixtadex.app;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DBMenuItem extends RealmObject {

	/**
	 * The name also forms the preference key "showsection|<name>" that GCMNotifyService checks.
	 */
	@PrimaryKey private String name;
	private int pos;
	private String type;
	private String data;
	private boolean free;
	private boolean push;
	private int refresh;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public boolean isFree() {
		return free;
	}
	public void setFree(boolean free) {
		this.free = free;
	}
	public boolean isPush() {
		return push;
	}
	public void setPush(boolean push) {
		this.push = push;
	}
	public int getRefresh() {
		return refresh;
	}
	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}
	
}
