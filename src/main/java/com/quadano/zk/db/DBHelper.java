/*
 * Defines and opens the local SQLite database holding a users table and a device_state table, and
 * exposes the table and column names as constants for other code to use. On a fresh install,
 * onCreate builds both tables. It seeds users with one row whose _id is 1 and whose uname is
 * empty, and fills device_state with ten device entries, each with a type code and a state of 1 or
 * 0. On an existing install with a lower version, onUpgrade instead removes two device rows and
 * renames others in place. That path relies on the getWritableDatabase override handing back the
 * database being upgraded.
 */
package com.quadano.zk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes SQLiteOpenHelper run onUpgrade on devices holding a lower version,
	 * while fresh installs run only onCreate.
	 */
	private static final int DATABASE_VERSION = 2; // 数据库版本
	private static final String DATABASE_NAME = "zk_db.db";
	public static final String TABLE_NAME = "users";
	/**
	 * Both tables use _id as an autoincrementing integer key, and TABLE2_ID repeats the same
	 * column name.
	 */
	public static final String ID = "_id";
	public static final String TIME = "time";
	public static final String UID = "uid"; // 用户id
	public static final String UIMG = "uimg"; // 用户头像
	public static final String UNAME = "uname";
	public static final String UNICKNAME = "unickname";
	public static final String USEX = "usex";
	public static final String UBIRTHDAY = "ubirthday";
	public static final String UHEIGHT = "uheight";
	public static final String UPWD = "upwd";
	public static final String UIDCARD = "uidcard";
	public static final String UTEL = "utel";

	public static final String TABLE2 = "device_state";
	public static final String TABLE2_ID = "_id";
	public static final String TABLE2_NAME = "name";
	public static final String TABLE2_DES = "des";
	public static final String TABLE2_TYPE = "type";
	public static final String TABLE2_STATE = "state";

	private String TAG = DBHelper.class.getName();

	/**
	 * 构造
	 * 
	 * @param context
	 *            上下文
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 创建数据表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every user column is TEXT, so ids, birthdays and heights are stored as strings and must
		// be parsed by whoever reads them.
		String sql = "CREATE TABLE " + TABLE_NAME + " (" + ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ TIME + " TEXT ," 
				+ UID  + " TEXT ,"
				+ UIMG + " TEXT ,"
				+ UNAME + " TEXT ,"
				+ UNICKNAME + " TEXT ,"
				+ USEX + " TEXT ,"
				+ UBIRTHDAY + " TEXT ,"
				+ UHEIGHT + " TEXT ,"
				+ UPWD + " TEXT ,"
				+ UIDCARD + " TEXT ,"
				+ UTEL + " TEXT " 
				+ ");";
		Log.e(TAG,sql);
		db.execSQL(sql);
		// Seeds row 1 with an empty name so the users table is never empty after creation; later
		// inserts get _id 2 and up through AUTOINCREMENT.
		String str ="INSERT INTO " + TABLE_NAME + "("+ID+","+UNAME+")"+" VALUES(1,'')" +";";
		db.execSQL(str);
		// 创建设备状态表
		String sql2 = "CREATE TABLE " + TABLE2 + " (" + TABLE2_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ TABLE2_NAME + " TEXT ," 
				+ TABLE2_DES  + " TEXT ," 
				+ TABLE2_TYPE + " TEXT ," 
				+ TABLE2_STATE + " INTEGER " 
				+ ");";
		db.execSQL(sql2);   
		
		// Device rows get _id 1 to 10 in insertion order. The state is passed as a string but
		// stored in an INTEGER column, where SQLite's type affinity turns "1" and "0" into
		// integers.
		ContentValues cv = new ContentValues();
		cv.put(TABLE2_NAME,"体重体脂");
		cv.put(TABLE2_DES,"体重秤脂秤描述");
		cv.put(TABLE2_TYPE,"bmi");
		cv.put(TABLE2_STATE,"1"); 
		db.insert(TABLE2, null, cv);
		
		ContentValues cv1 = new ContentValues();
		cv1.put(TABLE2_NAME,"血氧脉搏");
		cv1.put(TABLE2_DES,"血氧饱和度脉搏仪描述");
		cv1.put(TABLE2_TYPE,"oxi");
		cv1.put(TABLE2_STATE,"0"); 
		db.insert(TABLE2, null, cv1);

		ContentValues cv2 = new ContentValues();
		cv2.put(TABLE2_NAME,"血压");
		cv2.put(TABLE2_DES,"血压计描述");
		cv2.put(TABLE2_TYPE,"bpm");
		cv2.put(TABLE2_STATE,"1");
		db.insert(TABLE2, null, cv2);
		
		ContentValues cv3 = new ContentValues();
		cv3.put(TABLE2_NAME,"血糖");
		cv3.put(TABLE2_DES,"血糖仪描述");
		cv3.put(TABLE2_TYPE,"bgm");
		cv3.put(TABLE2_STATE,"0");
		db.insert(TABLE2, null, cv3);
		
		ContentValues cv4 = new ContentValues();
		cv4.put(TABLE2_NAME,"体温");
		cv4.put(TABLE2_DES,"体温枪描述");
		cv4.put(TABLE2_TYPE,"tem");
		cv4.put(TABLE2_STATE,"0");
		db.insert(TABLE2, null, cv4);
		
		
		ContentValues cv5 = new ContentValues();
		cv5.put(TABLE2_NAME,"血尿酸");
		cv5.put(TABLE2_DES,"血尿酸仪描述");
		cv5.put(TABLE2_TYPE,"bua");
		cv5.put(TABLE2_STATE,"0");
		db.insert(TABLE2, null, cv5);
		
		ContentValues cv6 = new ContentValues();
		cv6.put(TABLE2_NAME,"尿液检测");
		cv6.put(TABLE2_DES,"尿液检测仪描述");
		cv6.put(TABLE2_TYPE,"ura");
		cv6.put(TABLE2_STATE,"0");
		db.insert(TABLE2, null, cv6);

		ContentValues cv7 = new ContentValues();
		cv7.put(TABLE2_NAME,"心电");
		cv7.put(TABLE2_DES,"心电仪描述");
		cv7.put(TABLE2_TYPE,"ecm");
		cv7.put(TABLE2_STATE,"0");
		db.insert(TABLE2, null, cv7);
		
		ContentValues cv8 = new ContentValues();
		cv8.put(TABLE2_NAME,"血脂仪");
		cv8.put(TABLE2_DES,"血脂仪描述");
		cv8.put(TABLE2_TYPE,"bft");
		cv8.put(TABLE2_STATE,"0");
		db.insert(TABLE2, null, cv8);
		
		ContentValues cv9 = new ContentValues();
		cv9.put(TABLE2_NAME,"胎心");
		cv9.put(TABLE2_DES,"胎心仪描述");
		cv9.put(TABLE2_TYPE,"bab");
		cv9.put(TABLE2_STATE,"0");
		db.insert(TABLE2, null, cv9);

	}

	/** 返回一个写入的数据库对象 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		// While onUpgrade runs, the database being upgraded is returned instead of calling super,
		// because SQLiteOpenHelper rejects a recursive open from inside its own open callback.
		// Until an upgrade has run in this helper the field is null, and the call falls through to
		// the normal open.
		SQLiteDatabase db = null;
		if (null != mDefaultWritableDatabase) {
			db = mDefaultWritableDatabase;
		} else {
			db = super.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Set only by onUpgrade, and never cleared in this class.
	 */
	private SQLiteDatabase mDefaultWritableDatabase = null;

	/** 升级时更新设备表数据 */
	// 当更新数据库的时候执行该函数
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("数据库升级","成功进入！");
		// Must be assigned before the calls below, since every getWritableDatabase call inside
		// this method depends on the cached handle.
		mDefaultWritableDatabase = db;

		// Removes rows whose name matches either of the two bound values; if no row matches,
		// nothing is deleted and no error is raised.
		String[] whereValue = { "睡眠监护仪", "睡眠监护" };
		getWritableDatabase().delete(TABLE2,TABLE2_NAME+"=? or "+TABLE2_NAME+"=?",whereValue);

		// Each statement renames rows still carrying an older name to the name onCreate now seeds,
		// so upgraded and fresh databases end with the same names. A statement that matches
		// nothing changes nothing, and neither version argument is read, so these steps run the
		// same way for any older version.
		String sql1 = "update device_state set name = '体重体脂' where name='体重体脂秤'";
		getWritableDatabase().execSQL(sql1);
		String sql2 = "update device_state set name = '血氧脉搏' where name='血氧饱和度脉搏仪'";
		getWritableDatabase().execSQL(sql2);
		String sql3 = "update device_state set name = '血压' where name='血压计'";
		getWritableDatabase().execSQL(sql3);
		String sql4 = "update device_state set name = '血糖' where name='血糖仪'";
		getWritableDatabase().execSQL(sql4);
		String sql5 = "update device_state set name = '心电' where name='心电仪'";
		getWritableDatabase().execSQL(sql5);
		String sql6 = "update device_state set name = '体温' where name='体温枪'";
		getWritableDatabase().execSQL(sql6);
		String sql7 = "update device_state set name = '尿液检测' where name='尿液检测仪'";
		getWritableDatabase().execSQL(sql7);
		String sql8 = "update device_state set name = '血尿酸' where name='尿酸仪'";
		getWritableDatabase().execSQL(sql8);
		String sql9 = "update device_state set name = '胎心' where name='胎心仪'";
		getWritableDatabase().execSQL(sql9);
	}
}
