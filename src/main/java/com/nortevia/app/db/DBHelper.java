/*
 * Creates and upgrades the app's local SQLite database. onCreate runs the schema script from
 * MainApp.getDBSql statement by statement, and onUpgrade adds the AS_MESSAGE table for version 3.
 */
package com.nortevia.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.nortevia.app.common.MainApp;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * 作用：在SQLiteOpenHelper的子类当中，必须有该构造函数
	 * @param context 上下文对象
	 * @param name 数据库名称
	 * @param factory
	 * @param version 当前数据库的版本，值必须是整数并且是递增的状态
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		//必须通过super调用父类当中的构造函数
		super(context, name, factory, version);
	}
private String tag="CSTDBHelper";
	/**
	* 作用：数据库第一次创建的时候会调用该方法
	* 一般情况下该方法用于初始化数据库的表结构，以及插入相关的初始化数据
	* 参数：SQLiteDatabase 数据库对象，通过该类的对象可以操作数据库
	*/
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(tag,"本地库初始化");
		try {
			// Splitting on semicolons assumes no statement carries a semicolon inside a literal.
			// Blank pieces, such as the one after a trailing semicolon, are skipped.
			String[] ss=MainApp.getDBSql().split(";");
			for(int i=0;i<ss.length;i++){
				if(!"".equals(ss[i].trim())){
					try {
						db.execSQL(ss[i]);
						Log.i(tag,"创建表成功"+ss[i]);
					} catch (Exception e) {
						// A failing statement is logged and skipped so the rest of the script
						// still runs.
						Log.i(tag,"创建表失败"+ss[i],e);
					}
				}
			}
		} catch (Exception e) {
			Log.i(tag,"本地库初始化失败",e);
		}
		Log.i(tag,"本地库初始化完成");
	}



	/**作用：当数据库版本发生变化的时候会调用
	 * 参数说明：
	 * 参数一，SQLiteDatabase 数据库对象
	 * 参数二，oldVersion 旧的数据库版本
	 * 参数三，newVersion 新的数据库版本
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(tag,"新数据库版本号:"+newVersion+"替换旧数据库版本号:"+oldVersion);
				// Only an upgrade whose target is exactly 3 adds the table; IF NOT EXISTS keeps
				// this harmless when the table already exists.
				if(newVersion==3){//版本3
						String sql ="CREATE TABLE IF NOT EXISTS AS_MESSAGE " +
								"(warning_id INTEGER," +//ID
								"plate_number VARCHAR(20),"+//车牌号
								"type VARCHAR(10),"+//类型
								"title VARCHAR(20),"+//标题
								"content VARCHAR(100),"+//内容

								"collect_time DATE,"+//采集时间
								"receiver_time DATE,"+//接收时间
								"create_time DATE,"+//创建时间

								"is_read VARCHAR(1),"+//是否已读
								"CONSTRAINT PK_AS_WARNING PRIMARY KEY (warning_id));";
						db.execSQL(sql);
				}
	}
}
