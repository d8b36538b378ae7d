/*
 * Wraps DBHelper's users table with insert, update, delete and read operations over one writable
 * SQLiteDatabase, opened in the constructor and held until closeDB. Person objects carry every
 * column as a string. On writes, the password column only records whether a password was given,
 * storing "******" or an empty string. updateUserInfo and updateUID also copy the saved values
 * into the static UsersMod fields after the database write, keeping the stored row and that
 * in-memory user in step. query walks the cursor from queryTheCursor into a list.
 */
package com.quadano.zk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quadano.zk.Conver;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	private DBHelper helper;
	/**
	 * Shared writable handle used by every method; it is opened in the constructor and closed only
	 * by closeDB.
	 */
	private SQLiteDatabase db; 
	
	/**
	  * 初始化DBHelper类 
	* @param context 上下文
	  */ 
	
	public DBManager(Context context){
		helper = new DBHelper(context);
		//因为getWritableDatabase内部调用了mContext.openOrCreateDatabase(mName,0,
		//mFactory);
		//所以要确保context已初始化
		db = helper.getWritableDatabase();
	}

	/**
	  * 插入数据库
	* @param persons 数据的对象的列表
	  */ 
	public void add(List<Person> persons){
		//采用事务处理,确保数据完整性
		db.beginTransaction(); //开始事务
		try {
			// An exception for any person ends the transaction unmarked, so none of the list's
			// rows are kept. db.insert reports ordinary failures by returning -1 rather than
			// throwing, which leaves the other rows in place.
			for (Person person : persons) {
				ContentValues cv = new ContentValues();
				cv.put(DBHelper.TIME, person.TIME);
				cv.put(DBHelper.UID, person.UID);
				cv.put(DBHelper.UIMG, person.UIMG);
				cv.put(DBHelper.UNAME, person.UNAME);
				cv.put(DBHelper.UNICKNAME, person.UNICKNAME);
				cv.put(DBHelper.USEX,person.USEX);
				cv.put(DBHelper.UBIRTHDAY, person.UBIRTHDAY);
				cv.put(DBHelper.UHEIGHT,person.UHEIGHT);
				cv.put(DBHelper.UPWD, TextUtils.isEmpty(person.PWD) ? "" : "******"); // 本地只记是否设过密码
				cv.put(DBHelper.UIDCARD, person.UIDCARD);
				db.insert(DBHelper.TABLE_NAME, null, cv); 
			}
			//设置事务标志为成功
			db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
		} finally {
			//结束事务
			db.endTransaction();
		}
		
	}

	/**
	 * Uses the same column mapping as the list version, for one person, except that the name is
	 * trimmed, so UNAME must be non-null; for example, " amy " is stored as "amy".
	 */
	public void add(Person person){
		//采用事务处理,确保数据完整性
		db.beginTransaction(); //开始事务
		try {

			ContentValues cv = new ContentValues();
			cv.put(DBHelper.TIME, person.TIME);
			cv.put(DBHelper.UID, person.UID);
			cv.put(DBHelper.UIMG, person.UIMG);
			cv.put(DBHelper.UNAME, person.UNAME.trim());
			cv.put(DBHelper.UNICKNAME, person.UNICKNAME);
			cv.put(DBHelper.USEX,person.USEX);
			cv.put(DBHelper.UBIRTHDAY, person.UBIRTHDAY);
			cv.put(DBHelper.UHEIGHT,person.UHEIGHT);
			cv.put(DBHelper.UPWD, TextUtils.isEmpty(person.PWD) ? "" : "******"); // 本地只记是否设过密码
			cv.put(DBHelper.UIDCARD, person.UIDCARD);
			db.insert(DBHelper.TABLE_NAME, null, cv);

			//设置事务标志为成功
			db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
		} finally {
			//结束事务
			db.endTransaction();
		}

	}

	/*更新登录用户信息。*/
	public void updateUserInfo(Person person){
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.UID, person.UID);
		cv.put(DBHelper.UNAME, person.UNAME);
		cv.put(DBHelper.UNICKNAME, person.UNICKNAME);
		cv.put(DBHelper.USEX,person.USEX);
		cv.put(DBHelper.UIMG, person.UIMG);
		cv.put(DBHelper.UBIRTHDAY, person.UBIRTHDAY);
		cv.put(DBHelper.UHEIGHT,person.UHEIGHT);
		cv.put(DBHelper.UPWD, TextUtils.isEmpty(person.PWD) ? "" : "******"); // 本地只记是否设过密码
		cv.put(DBHelper.UIDCARD, person.UIDCARD);

		// Looks up the row by person.ID only to learn whether it exists, then updates when the
		// count is above zero and inserts otherwise.
		Cursor cursor = db.query(DBHelper.TABLE_NAME, null,
				DBHelper.ID + " = ?",
				new String[]{person.ID}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		if(count>0) {
			int t = db.update(DBHelper.TABLE_NAME, cv,
					DBHelper.ID + " = ?",
					new String[]{person.ID});
			// UsersMod is refreshed only when a row actually changed. The setters run in order, so
			// a UID, birthday or height that fails to parse stops every later setter while the
			// earlier ones stay applied; for example, a UHEIGHT of "abc" leaves all fields but the
			// height set.
			if (t > 0) {
				try {
					 UsersMod.set_uID(Integer.valueOf(person.UID));
					 // Unlike the table, UsersMod receives the actual PWD value rather than the
					 // marker.
					 UsersMod.set_pwd(person.PWD);
					 UsersMod.set_nickname(person.UNICKNAME);
					 UsersMod.set_uName(person.UNAME);
					 UsersMod.set_uImg(person.UIMG);
					 UsersMod.set_uSex(person.USEX);
					 UsersMod.set_uIDcard(person.UIDCARD);
					 UsersMod.set_uBirthday(Conver.ConverToDate(person.UBIRTHDAY));
					 UsersMod.set_uHeight(Double.valueOf(person.UHEIGHT));
				}catch (Exception e){e.printStackTrace();}
			}
		}else{
			// person.ID is not put into cv, so the new row gets the next AUTOINCREMENT _id rather
			// than the one that was looked up.
			db.insert(DBHelper.TABLE_NAME, null, cv);
            //清空现有登录用户，然后保存更新
			UsersMod m = new UsersMod();
			m.clear();
			try{
				UsersMod.set_uID(Integer.valueOf(person.UID));
				UsersMod.set_pwd(person.PWD);
				UsersMod.set_nickname(person.UNICKNAME);
				UsersMod.set_uName(person.UNAME);
				UsersMod.set_uImg(person.UIMG);
				UsersMod.set_uSex(person.USEX);
				UsersMod.set_uIDcard(person.UIDCARD);
				UsersMod.set_uBirthday(Conver.ConverToDate(person.UBIRTHDAY));
				UsersMod.set_uHeight(Double.valueOf(person.UHEIGHT));
				UsersMod.set_uID(Integer.valueOf(person.UID));
			}catch (Exception e){e.printStackTrace();}
		}

	}
	//更新UID
	public void updateUID(Person person){
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.UID, person.UID);
		// Changes only the uid column of the row whose _id equals person.ID. UsersMod is touched
		// only if that row existed, and a non-numeric UID throws here because nothing catches it.
		int t = db.update(DBHelper.TABLE_NAME, cv, 
				DBHelper.ID + " = ?",   
				new String[]{person.ID});
		if(t>0){
			UsersMod.set_uID(Integer.valueOf(person.UID));
		}
	}
	//删除指定ID及其之后的用户记录
	public void deleteUID(Person person){
		// Deletes by comparison, not equality: for ID 3, rows 3, 4, 5 and onward are removed,
		// while rows 1 and 2 stay.
		db.delete(DBHelper.TABLE_NAME, DBHelper.ID + " >= ?",
                            new String[]{String.valueOf(person.ID)});
	}


	/**
	  * 查询所有的数据
	  */ 
	public List<Person> query(){
		ArrayList<Person> persons = new ArrayList<Person>(); 
		Cursor c = queryTheCursor(); 
		// Rows come back in whatever order SQLite returns, since the query has no ORDER BY; an
		// empty table gives an empty list.
		while (c.moveToNext()) {
			Person person = new Person(); 
			person.ID = c.getString(c.getColumnIndex(DBHelper.ID)); 
			person.TIME = c.getString(c.getColumnIndex(DBHelper.TIME)); 
			person.UID = c.getString(c.getColumnIndex(DBHelper.UID)); 
			person.UIMG = c.getString(c.getColumnIndex(DBHelper.UIMG));
			person.UNAME = c.getString(c.getColumnIndex(DBHelper.UNAME));
			person.UNICKNAME = c.getString(c.getColumnIndex(DBHelper.UNICKNAME)); 
			person.USEX = c.getString(c.getColumnIndex(DBHelper.USEX));
			person.UBIRTHDAY = c.getString(c.getColumnIndex(DBHelper.UBIRTHDAY)); 
			person.UHEIGHT = c.getString(c.getColumnIndex(DBHelper.UHEIGHT)); 
			// PWD is filled from the stored column, so it holds the marker or an empty string,
			// never the password written to UsersMod.
			person.PWD = c.getString(c.getColumnIndex(DBHelper.UPWD)); 
			person.UIDCARD = c.getString(c.getColumnIndex(DBHelper.UIDCARD)); 
			persons.add(person); 
		} 
		c.close();
		return persons; 
	}
	/**
	  * 查询所有的数据
	  */ 
	public Cursor queryTheCursor(){
		// Returns an open cursor over every users column; the caller owns it and must close it, as
		// query does.
		return db.rawQuery("SELECT * FROM " + DBHelper.TABLE_NAME, null); 
	}
	/**
	* 关闭数据库
	*/
	public void closeDB() {
		// Closes the shared handle, after which every other method here fails because each one
		// uses db.
		db.close();
	}
}
