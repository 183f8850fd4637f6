/*
 * Creates one shared xUtils DbUtils handle for contractor.db on first call and returns it
 * afterwards. Its upgrade listener migrates databases from versions 1 and 2.
 */
package com.mirivik.contractor.sync;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class DbHelper {
	
	private static DbUtils dbUtils;
	
	public static DbUtils getDbUtils(Context context){
		if(dbUtils == null){
			// The schema is at version 3. Version 1 drops the image table, and versions 1 and 2
			// get is_notify and event_id, both defaulting to 0.
			dbUtils = DbUtils.create(context, "contractor.db", 3, new DbUtils.DbUpgradeListener() {
				
				@Override
				public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
					if(oldVersion < newVersion)
					{
						if(oldVersion == 1){
							try {
								db.execNonQuery("DROP TABLE com_mirivik_contractor_model_ImageModel");
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
						if(oldVersion <= 2){
							// Both ALTER statements share one try block, so if the first fails,
							// the second is skipped. The error is only printed and the upgrade
							// continues.
							try {
								db.execNonQuery("ALTER TABLE com_mirivik_contractor_model_PropertyModel ADD is_notify INTEGER DEFAULT 0");
								db.execNonQuery("ALTER TABLE com_mirivik_contractor_model_PropertyModel ADD event_id INTEGER DEFAULT 0");
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
		return dbUtils;
	}

}
