/*
 * Checks the address screens against the backend store: MineAddressAct lists the logged-in user's
 * addresses, and both its add button and its row clicks start MineAddressFormAct. The form saves
 * into the store and finishes with result code 1. The tests read the store through addresses() and
 * hand that result back to the list to see it reload. Answers from the district picker and the
 * form arrive through receiveResult; those screens are never run.
 */
package com.nortevia.app.module.mine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.AppTestCase;
import com.nortevia.app.R;
import com.nortevia.app.module.common.activity.DistrictSelectAct;
import com.nortevia.backend.Backend;

/** The user's addresses: the list, adding and editing through the form, deleting by swipe. */
public class MineAddressActTest extends AppTestCase {

	/**
	 * Returns a copy of the user's ADDRESSES list taken while holding the store's lock, so its
	 * size and order stay fixed while the test inspects it.
	 */
	private static JSONArray addresses() {
		synchronized (Backend.store()) {
			return (JSONArray) Backend.store().user(USER).getJSONArray("ADDRESSES").clone();
		}
	}

	private static MineAddressAct open() {
		MineAddressAct act = start(MineAddressAct.class, null);
		waitFor("the list", () -> act.findViewById(R.id.mine_address_consignee) != null);
		return act;
	}

	/**
	 * The id names a form item, which is a group; the text goes into the first EditText inside it.
	 */
	private static void type(MineAddressFormAct form, int item, String text) {
		ViewGroup v = (ViewGroup) form.findViewById(item);
		edit(v).setText(text);
	}

	/**
	 * Searches depth-first in child order, looking inside each nested group before the next child.
	 * Returns the first EditText found, or null when the group holds none. A subgroup that matches
	 * is searched a second time to return its field.
	 */
	private static EditText edit(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof EditText) {
				return (EditText) c;
			}
			if (c instanceof ViewGroup && edit((ViewGroup) c) != null) {
				return edit((ViewGroup) c);
			}
		}
		return null;
	}

	@Test
	public void anAddressIsAddedThroughTheFormAndItsChecks() {
		loginAsTestUser();
		MineAddressAct act = open();
		assertEquals("张三", ((TextView) act.findViewById(R.id.mine_address_consignee)).getText().toString());
		act.findViewById(R.id.mine_address_add).performClick();
		Intent add = nextStarted(act);
		MineAddressFormAct form = Robolectric.buildActivity(MineAddressFormAct.class, add).setup().get();

		// Only a five-digit mobile is filled in, so saving must show both the district message and
		// the phone message, start nothing and leave the form open.
		type(form, R.id.mine_address_form_mobile, "12345");
		form.findViewById(R.id.mine_address_save).performClick();
		assertTrue(texts(form.getWindow().getDecorView()).contains("请选择所在地区"));
		assertTrue(texts(form.getWindow().getDecorView()).contains("请输入正确的手机号码"));
		assertTrue(shadowOf(form).getNextStartedActivity() == null && !form.isFinishing());

		form.findViewById(R.id.mine_address_form_district).performClick();
		Intent pick = nextStarted(form);
		assertEquals(DistrictSelectAct.class.getName(), pick.getComponent().getClassName());
		JSONObject district;
		synchronized (Backend.store()) {
			district = Backend.store().districts.getJSONObject(0);
		}
		// Gives the form the picker's answer: the first seeded district, as a JSON string in the
		// district extra, with result 1.
		shadowOf(form).receiveResult(pick, 1, new Intent().putExtra("district", district.toJSONString()));
		type(form, R.id.mine_address_form_consignee, "李四");
		type(form, R.id.mine_address_form_mobile, "13900139000");
		type(form, R.id.mine_address_form_address, "学院路1号");
		form.findViewById(R.id.mine_address_save).performClick();
		waitFor("the save", form::isFinishing);
		assertEquals(1, shadowOf(form).getResultCode());
		JSONArray list = addresses();
		// The seeded address plus the new one, which is appended at index 1 and keeps only the
		// district's CUID.
		assertEquals(2, list.size());
		JSONObject saved = list.getJSONObject(1);
		assertEquals("李四", saved.getString("CONSIGNEE"));
		assertEquals(district.getString("CUID"), saved.getString("DISTRICT"));

		// Hands the form's result code 1 back to the list with no data, and the list must then
		// reload to two rows.
		shadowOf(act).receiveResult(add, 1, null);
		ListView rows = (ListView) act.findViewById(R.id.mine_address_list);
		waitFor("the new row", () -> rows.getAdapter().getCount() == 2);
	}

	@Test
	public void aRowIsEditedAndDeletedBySwipe() {
		loginAsTestUser();
		MineAddressAct act = open();
		ListView rows = (ListView) act.findViewById(R.id.mine_address_list);
		// The first row opens the form for that address. Only its street is retyped, so a count of
		// one and an unchanged consignee show the save was an edit, not an added entry.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		MineAddressFormAct form = Robolectric.buildActivity(MineAddressFormAct.class, nextStarted(act)).setup().get();
		type(form, R.id.mine_address_form_address, "文三路200号");
		form.findViewById(R.id.mine_address_save).performClick();
		waitFor("the save", form::isFinishing);
		assertEquals(1, addresses().size());
		assertEquals("文三路200号", addresses().getJSONObject(0).getString("ADDRESS"));
		assertEquals("张三", addresses().getJSONObject(0).getString("CONSIGNEE"));

		// This is the swiped row's delete button; the removal happens only after the confirmation
		// dialog's positive button is clicked.
		act.findViewById(R.id.item_right).performClick();
		waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the delete", () -> addresses().isEmpty());
	}
}
