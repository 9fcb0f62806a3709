/*
 * Runs one Sender request off the main thread and fills the given Reciever with its outcome.
 * onPreExecute checks connectivity and shows either an alert or a progress dialog. doInBackground
 * sends the request through transitRequestAndResponse, which sets the status, the success flag and
 * the message, or parses the body. It turns thrown errors into exception text on the receiver.
 * onPostExecute dismisses the dialog, shows an alert on failure and hands the receiver to the
 * responder.
 */
package com.nortevia.app.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.nortevia.app.R;
import com.nortevia.app.common.LogConfig;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * ASyncTask
 */
public class ApiTask extends AsyncTask<Void, Integer, Reciever>{

	protected final String TAG = LogConfig.getTag(ApiTask.class);
	
	protected Activity activity;
	protected ProgressDialog dialog;
	protected Sender sender;
	protected Reciever reciever;
	protected ApiListener responder;
	
	public ApiTask(Activity activity, Sender sender, Reciever reciever, ApiListener responder) {
		this.activity = activity;
		this.sender = sender;
		this.reciever = reciever;
		this.responder = responder;
	}
	
	@Override
	protected void onPreExecute() {
		try{
			if(activity!=null){
				// Without a network only an alert is shown; the task is not cancelled, so
				// doInBackground still sends the request.
				if(!NetworkHelper.isNetworkAvailable(activity)){
					AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					builder.setTitle("温馨提示");
					builder.setMessage(activity.getString(R.string.network_not_connect));
					builder.setPositiveButton(activity.getString(R.string.button_ok), null);
					builder.show();
				}
				else{
					dialog = ProgressDialog.show(activity, null, "载入中......", true);
					dialog.setCancelable(true);
				}
			}
		}catch(Exception e){
			if(LogConfig.isDebug()) Log.e(TAG, e.toString());
		}
	}

	@Override
	protected Reciever doInBackground(Void... params) {
		// isValidForm returns true, so every request is sent.
		if (isValidForm(sender, reciever)) {
			try {
				postInBackground(sender, reciever);
			} catch (IOException e) {
				reciever.setException("网络连接失败");
				if(LogConfig.isDebug()) Log.e(TAG, e.toString());
			} catch (JSONException e) {
				reciever.setException("数据格式有误");
				if(LogConfig.isDebug()) Log.e(TAG, "Occur error on pasering JSON in " +
						reciever.getClass().getSimpleName()+":"+e.toString());
			} catch (Exception e) {
				reciever.setException("网络连接失败");
				if(LogConfig.isDebug()) Log.e(TAG, e.toString());
			}
		}
		
		// The same receiver is returned whether the request succeeded or failed; the outcome lives
		// in its fields.
		return reciever;
	}

	/**
	 * 在主线程中执行，处理相关的提示信息
	 */
	@Override
	protected void onPostExecute(Reciever reciever) {
		try{
			// While the activity is finishing, the dialog is left alone and the responder is not
			// called.
			if(activity!=null&&activity.isFinishing()){
			
			}else{
				//如果不为空，则消除对话框
				if(dialog!=null) dialog.dismiss();
				
				// Exception text set in doInBackground takes precedence over the status message;
				// in both failure branches the alert needs an activity, and the responder is still
				// called afterwards.
				if (!reciever.isSucc && reciever.getException()!=null 
						&& !"".equals(reciever.getException())) {
					if(activity!=null){
						AlertDialog.Builder builder=new AlertDialog.Builder(activity);
						builder.setTitle("温馨提示");
						builder.setMessage(reciever.getException());
						builder.setPositiveButton(activity.getString(R.string.button_ok), null);
						builder.show();
					}

					responder.onPostExecute(reciever);
				} else if (!reciever.isSucc()) {
					if(activity!=null){
						AlertDialog.Builder builder=new AlertDialog.Builder(activity);
						builder.setTitle("温馨提示");
						builder.setMessage(reciever.getMessage());
						builder.setPositiveButton(activity.getString(R.string.button_ok), null);
						builder.show();
					}

					responder.onPostExecute(reciever);
				} else {
					try {
						responder.onPostExecute(reciever);
					} catch (Exception e) {
						// Only in the success branch are responder errors caught here, and they
						// are logged whatever the debug flag says.
						Log.e(responder.getClass().getSimpleName(),
								"Occur error on PostExecute:" + e.toString());
					}
				}
			}
		}catch(Exception e){
			if(LogConfig.isDebug()) Log.e(TAG, e.toString());
		}
	}

	/**
	 * 验证表单
	 */
	public static boolean isValidForm(Sender sender, Reciever reciever) {
		return true;
	}

	/**
	 * 后台执行网络请求
	 * 
	 * @throws JSONException
	 * @throws IOException
	 */
	public void postInBackground(Sender sender, Reciever reciever)
			throws JSONException, IOException, Exception {
		transitRequestAndResponse(sender, reciever);
	}

	/**
	 * 传送与接收数据
	 * 
	 * @param sender
	 * @param reciever
	 * @throws JSONException
	 * @throws IOException
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void transitRequestAndResponse(Sender sender, Reciever reciever)
			throws JSONException, IOException, Exception {

		if (sender.getMethod() == null || "".equals(sender.getMethod())) {
			// Raised as an IOException, so a missing method reaches the receiver with the same
			// text as a failed connection.
			throw new IOException("network method is null");
		} 
		
		Map resultMap = NetworkHelper.request(sender);
		
		// The map must hold an Integer under statusCode; if it is missing, unboxing fails and the
		// generic catch in doInBackground sets the connection-failure text.
		int statusCode = (Integer) resultMap.get("statusCode");
		String result = (String) resultMap.get("result");
		
		// Only 200 and 201 count as success; any other code, say 404, marks the receiver failed
		// with the body as its message, and for uploads a fixed text replaces the body.
		if(sender.isUploadFile && statusCode!=200 && statusCode!=201) {
			result="上传图片失败";
		}
		
		reciever.setStatusCode(statusCode);
		if (reciever.getStatusCode() != 200 && reciever.getStatusCode() != 201) {
			reciever.setSucc(false);
			reciever.setMessage(result);
		} else {
			try {
				reciever.setSucc(true);
				// A parse failure here marks the receiver as failed and is passed on.
				reciever.fromJson(result);
			} catch (Exception e) {
				reciever.setSucc(false);
				throw e;
			}
		}
	}
}
