/*
 * Checks that the schema text from MainApp defines AS_MESSAGE and that DBHelper builds a usable
 * table from it, by writing one row and reading it back.
 */
package com.nortevia.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortevia.app.AppTestCase;
import com.nortevia.app.common.MainApp;

/** The local database: its tables made from the schema that ships with the app. */
public class DBHelperTest extends AppTestCase {

	@Test
	public void theTablesComeFromTheShippedSchema() {
		assertTrue(MainApp.getDBSql().contains("CREATE TABLE IF NOT EXISTS AS_MESSAGE"));
		// Once the helper has opened the database, the tables from the schema are expected to
		// exist.
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "nortevia.db", null, 1).getWritableDatabase();
		// The insert and select round trip proves that the columns named here exist.
		db.execSQL("INSERT INTO AS_MESSAGE (warning_id, plate_number, title, is_read) VALUES (?, ?, ?, ?)",
				new Object[] { 1, "浙A12345", "保养提醒", "0" });
		Cursor c = db.rawQuery("SELECT title FROM AS_MESSAGE WHERE plate_number = ?", new String[] { "浙A12345" });
		assertTrue(c.moveToFirst());
		assertEquals("保养提醒", c.getString(0));
		c.close();
		db.close();
	}
}
