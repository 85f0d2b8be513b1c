/*
 * Manages the app's SQLite database as a process-wide singleton and builds its schema from SQL
 * script assets. onCreate runs every script under sql/create in one transaction. onUpgrade runs
 * the sql/drop scripts and then onCreate, so a version change discards the stored rows. getAffId
 * reads the stored affiliate id, and on first use it fills the table from a resource string.
 */
package com.lanretix.auoneshopping.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanretix.auoneshopping.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class DBConnection extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "auoneshopping.db";
	private static final int DATABASE_VERSION = 4;

	private static DBConnection dbConnection = null;

	private Context mContext;

	private DBConnection(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Lazy and unsynchronized, and the context from the first call is kept for the lifetime of the
	 * instance.
	 */
	public static DBConnection getInstance(Context context){
		if(dbConnection == null){
			dbConnection = new DBConnection(context);
		}
		return dbConnection;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls back all
		// create statements together.
		db.beginTransaction();
		  try {
		    execSql(db, "sql/create");
		    db.setTransactionSuccessful();
		  } finally {
		    db.endTransaction();
		  }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    //テーブルをDROPして作り直す
		execSql(db, "sql/drop");
		onCreate(db);
	}

	private void execSql(SQLiteDatabase db, String sqlFile4Dir){
		AssetManager as = mContext.getResources().getAssets();

		try {
			// Scripts run in the order in which AssetManager lists them.
			String[] files = as.list(sqlFile4Dir);
			for (int i = 0; i < files.length; i++){
				InputStream is = as.open(sqlFile4Dir + "/" + files[i]);
				String contents = readFile(is);
				// Each script is split at every ';', so a semicolon inside a string literal or a
				// trigger body would cut a statement apart.
				String[] sqlList = contents.split(";");
				for(String sql : sqlList){
					// This skips the empty piece and the lone "\n" left after the final ';' of a
					// script.
					if(!StringUtils.isEmpty(sql) && !"\n".equals(sql)){
						db.execSQL(sql);
					}
				}
			}

		} catch (IOException e) {
			// An IOException while listing or reading stops the remaining scripts, and it is only
			// printed.
			e.printStackTrace();
		}
	}

	private String readFile(InputStream is) throws IOException {
		  final String encoding = "utf-8";

		  BufferedReader br = null;
		  try {
		    br = new BufferedReader(new InputStreamReader(is, encoding));
		    StringBuilder sb = new StringBuilder();
		    String str;
		    while ((str = br.readLine()) != null) {
		      // readLine strips line endings, so "\n" is put back to keep tokens on adjacent lines
		      // apart.
		      sb.append(str + "\n");
		    }
		    return sb.toString();
		  } finally {
		    if (br != null) {
		      br.close();
		    }
		  }
	}

	public String getAffId(Context context){
		String tmp_aff_id;
		DBConnection dbConnection = DBConnection.getInstance(context);
		SQLiteDatabase db = dbConnection.getWritableDatabase();
		Cursor cursor = null;
		try {
			// Only the first row is read, so the table is treated as holding a single id.
			cursor = db.query("aff_id", new String[]{"aff_id"}, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				tmp_aff_id = cursor.getString(0);
			} else {
				ContentValues values = new ContentValues();
				tmp_aff_id = context.getResources().getString(R.string.affid);
				values.put("aff_id", tmp_aff_id);
				// Inserting the default lets later calls read it from the table instead of the
				// resource.
				db.insert("aff_id", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tmp_aff_id;
	}

}
