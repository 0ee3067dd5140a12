/*
 * Realm record for a content section, found by its indexed keyword or path, that holds an ordered
 * list of DBCMSAsset entries and an int nextstart.
 */
package com.ixtadex.app;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;

public class DBCMSSection extends RealmObject {

	/**
	 * Neither keyword nor path is a primary key, so Realm does not stop two sections sharing
	 * either value.
	 */
	@Index private String keyword;
	@Index private String path;
	private int nextstart;
	private RealmList<DBCMSAsset> assets;
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public int getNextstart() {
		return nextstart;
	}
	public void setNextstart(int nextstart) {
		this.nextstart = nextstart;
	}
	public RealmList<DBCMSAsset> getAssets() {
		return assets;
	}
	public void setAssets(RealmList<DBCMSAsset> assets) {
		this.assets = assets;
	}
	
}
