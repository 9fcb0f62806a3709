/*
 * Loads the image named by the "imgPathUri" extra into a ClipImageView, scaled so its shorter side
 * equals screen width minus 100 px, and adds a "使用" button to the action bar. Tapping that button
 * clips the image, scales the clip to 210 px wide, and writes it as JPEG at quality 90 to
 * userPic_.jpg in the Camera folder under the SD path. It then returns the file name and path with
 * RESULT_OK.
 */
package com.nortevia.app.module.mine.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.widget.ClipImageView;
import com.lee.android.common.utils.DisplayUtils;

import java.io.File;
import java.io.FileOutputStream;

public class MineHeadPicClipAct extends BaseActionBarReturnAct implements View.OnClickListener {

	private ClipImageView imageView;
	private TextView useBtn;
	private final String modelName="MineHeadPicClipAct";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			// The intent must carry extras; getExtras returns null otherwise and this line throws.
			Uri imgUri = bundle.getParcelable("imgPathUri");
			if (imgUri != null) {
				setTitle("头像裁剪");
				setContentView(R.layout.mine_headpic_clip);
				imageView = (ClipImageView) findViewById(R.id.src_pic);
				LinearLayout menuLinearLayout = (LinearLayout) findViewById(R.id.common_baseactionbar_right);
				useBtn = new TextView(this);
				useBtn.setPadding(20, 20, 20, 20);
				useBtn.setText("使用");
				useBtn.setTextColor(Color.WHITE);
				useBtn.setOnClickListener(this);
				menuLinearLayout.addView(useBtn);
				try {
					int width = DisplayUtils.getSizePx(this)[0];
					int imgLenght = width - 100;
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), imgUri);
					int bitWidth = bitmap.getWidth();
					int bitHeight = bitmap.getHeight();
					float scale;
					// Scaling by the shorter side makes it fit the frame: at 1080 px width the
					// target is 980, so a 3000×2000 bitmap scales by 0.49 to 1470×980.
					if (bitWidth > bitHeight) {
						scale = (float) imgLenght / bitHeight;
					} else {
						scale = (float) imgLenght / bitWidth;
					}
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					imageView.setImageBitmap(newbm);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "图片出错", Toast.LENGTH_SHORT).show();
				}
			}
		}
		OperationLogMgr.getInstance().logClientInfo(modelName);
	}

	@Override
	public void onClick(View v) {
		try {
			Bitmap bitmap = imageView.clip();
			// Fixes the output width at 210: a 700-wide clip scales by 0.3, and the height scales
			// by the same factor.
			float scale = (float) 210 / bitmap.getWidth();
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			String path = MainApp.getSDPath() + "Camera/";
			// Fixed name, so each save overwrites the previous file.
			String fileName="userPic_.jpg";
			String FilePath= path+fileName;
			File dir = new File(path);
			File f = new File(FilePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(f);
			try {
				newbm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				// Closed in finally so the stream is released even if compress or flush throws.
				out.close();
			}
			Intent intent = new Intent();
			intent.putExtra("fileName", fileName);
			intent.putExtra("filePath", FilePath);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			// On failure no result is set and the activity stays open.
			e.printStackTrace();
		}
	}
}
