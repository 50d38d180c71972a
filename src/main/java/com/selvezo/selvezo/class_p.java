/*
 * Static helpers for a client app: three POST routines that call paths under MainActivity.home_url
 * and return the server's JSON text, plus image download and scaling, refresh of cached lookup
 * tables, custom toasts, version comparison, network-type detection, MD5 and dp conversion. The
 * POST routines share the static sessionId cookie. Each one sends that cookie. When a reply
 * carries code 2, it logs in again with the user and pass from the first row of table main, keeps
 * the new cookie and repeats the original request once. Network and JSON failures come back as a
 * JSON object with code 1 and a message instead of being thrown.
 */
package com.selvezo.selvezo;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class class_p {

	/**
	 * Cookie pair of the form name=value sent by every POST helper; replaced only after a
	 * successful re-login, and shared by all threads that call these helpers.
	 */
	public static String sessionId;

	// 处理返回的json数据access_token过期问题
	public static String posturlJson(Context mContext, String urltext) {
		String json2 = "{\"code\":1,\"msg\":\"没有网络或网络连接超时\"}";
		try {
			// flag drives the retry loop: 1 is the first request, 2 is the login request, 3 is the
			// retried original request, and 0 ends the loop, so at most three requests are made.
			int flag = 1;
			String newurl = MainActivity.home_url + urltext;
			String oldurl = newurl;
			while (flag > 0) {
				URL url = new URL(newurl);
				// 只记录路径，避免把登录参数写进日志
				Log.i("TAG", url.getPath());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				// 传sessionId
				if (sessionId != null) {
					conn.setRequestProperty("Cookie", sessionId);
				}
				conn.setConnectTimeout(5000);

				conn.setRequestProperty("Accept-Charset", "utf-8");
				conn.setRequestProperty("contentType", "utf-8");
				// getResponseCode sends the request; no body is written, so the POST carries only
				// what is in the URL.
				Log.i("posturlJson", "conn.getResponseCode():" + conn.getResponseCode());
				if (conn.getResponseCode() == 200) {
					InputStream inStream = conn.getInputStream();
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					int len = 0;
					// The reply is read one byte at a time, and toString decodes it with the
					// platform default charset.
					while ((len = inStream.read()) != -1) {
						outStream.write(len);
					}
					json2 = outStream.toString();
				} else {
					// A non-200 status becomes code 1, which matches neither branch below, so the
					// loop ends and this text is returned.
					json2 = "{\"code\":1,\"msg\":\"返回错误代码:" + conn.getResponseCode() + "\"}";
				}
				Log.i("TAG", "json" + json2);
				Log.i("TAG", "开始判断" + flag);
				// A reply without an integer code throws JSONException, which the catch below
				// turns into a code 1 message.
				JSONObject jsonobject = new JSONObject(new JSONTokener(json2));
				// Code 2 on the first request triggers a re-login; code 2 on any later request
				// falls to the else branch and ends the loop.
				if ((flag == 1) && (jsonobject.getInt("code") == 2)) {
					flag = 2;
					class_sql maindb = new class_sql(mContext);
					SQLiteDatabase db = maindb.db();
					Cursor cursor = db.rawQuery("select * from " + "main", null);
					Log.i("TAG", "token过期，重新登陆" + cursor.getCount());
					String username = "";
					// With no stored row both credentials stay empty strings, and the login
					// request is still sent.
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						username = cursor.getString(cursor.getColumnIndex("user"));
					}
					String userpass = "";
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						userpass = cursor.getString(cursor.getColumnIndex("pass"));
					}
					newurl = MainActivity.home_url + "/user/login?" + "uname=" + URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(userpass, "UTF-8");
				} else if ((flag == 2) && (jsonobject.getInt("code") == 0)) {
					String cookieVal = conn.getHeaderField("Set-Cookie");
					Log.i("TAG", "cookie value received");
					if (cookieVal != null) {
						// Only the part before the first semicolon is kept, e.g. "SID=abc; Path=/"
						// becomes "SID=abc".
						sessionId = cookieVal.split(";")[0];
					}
					flag = 3;
					Log.i("TAG", "修改前的tokenurl" + oldurl);
					// The original URL is requested again with the new cookie; whatever it returns
					// at flag 3 ends the loop.
					newurl = oldurl;
					Log.i("TAG", "修改后的tokenurl" + newurl);
				} else {
					flag = 0;
				}

			}
		} catch (Exception e) {
			// Quotes are removed so the exception text can sit inside the JSON string literal
			// without breaking parsing.
			json2 = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "").replace("'", "") + "\"}";

		}
		return json2;
	}

	// form表单上传图片
	public static String postImg(Context mContext, Bitmap bmp, String urltext) {
		String jsonData = "{\"code\":1,\"msg\":\"亲，你总要联个网才行\"}";
		// One random boundary per call, reused for every request in the retry loop.
		String BOUNDARY = java.util.UUID.randomUUID().toString();
		Log.i("TAG", "postForm: " + bmp);
		try {
			int flag = 1;
			String newurl = MainActivity.home_url + urltext;
			String oldurl = newurl;
			Log.i("TAG", "postForm: " + newurl);
			while (flag > 0) {
				URL url = new URL(newurl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				// Chunked streaming sends the body in 3 KB chunks, so no Content-Length has to be
				// computed first.
				httpURLConnection.setChunkedStreamingMode(3 * 1024);
				httpURLConnection.setReadTimeout(10000);
				httpURLConnection.setConnectTimeout(2000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				// 传sessionId
				if (sessionId != null) {
					httpURLConnection.setRequestProperty("Cookie", sessionId);
				}
				httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
				// The null check comes after the connection is set up but before anything is
				// written, so nothing is sent for a null bitmap.
				if ((bmp == null)) {
					jsonData = "{\"code\":1,\"msg\":\"你需要上传的图片为空\"}";
					return jsonData;
				}
				/** 创建请求参数 */
				StringBuilder sb = new StringBuilder();
				sb.append("--").append(BOUNDARY).append("\r\n");
				String filem;
				String ablfilename;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				String time = sdf.format(date);
				// The file name is a 14-digit local timestamp plus .jpg, so two uploads in the
				// same second get the same name.
				ablfilename = time + ".jpg";
				filem = ".jpg";
				/** 把文件已流文件的方式 推入到url中 */
				Log.i("TAG", "postForm: " + ablfilename);
				sb.append("Content-Disposition: form-data; name=\"" + "file" + "\"; " + "filename=\"" + ablfilename + "\"" + "\r\n");
				// filem is set to .jpg just above, so the image/jpeg header is the one written.
				if (filem.equals(".png")) {
					sb.append("Content-Type:image/png" + "\r\n" + "\r\n");
				} else if (filem.equals(".jpg")) {
					sb.append("Content-Type:image/jpeg" + "\r\n" + "\r\n");
				} else if (filem.equals(".gif")) {
					sb.append("Content-Type:image/gif" + "\r\n" + "\r\n");
				} else if (filem.equals(".bmp")) {
					sb.append("Content-Type:image/bmp" + "\r\n" + "\r\n");
				} else {
					sb.append("Content-Type: application/octet-stream" + "\r\n" + "\r\n");
				}
				// Part order on the wire is boundary and headers, then the image bytes, then CRLF,
				// then the closing boundary.
				httpURLConnection.getOutputStream().write(sb.toString().getBytes());
				InputStream is = null;

				// 这里处理图片
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Size in KB of the uncompressed source bitmap, e.g. rowBytes 16000 × height 3000
				// / 1024 gives 46875.
				double bmplen = (bmp.getRowBytes() * bmp.getHeight()) / 1024;
				Log.i("TAG", "postImg:图片大小kb= " + bmplen);
				if (bmplen > 8000) {
					Log.i("TAG", "postImg:压缩比例= " + (int) (6000.0 / bmplen * 100.0));
					// Above 8000 KB the JPEG quality shrinks in proportion: 46875 KB gives
					// (int)(6000 / 46875 × 100) = 12.
					thumbitmap(bmp, 500, 0).compress(Bitmap.CompressFormat.JPEG, (int) (6000.0 / bmplen * 100.0), baos);
				} else {
					// The bitmap is first scaled to at most 500 px wide, and the size test above
					// uses the unscaled source.
					thumbitmap(bmp, 500, 0).compress(Bitmap.CompressFormat.JPEG, 100, baos);
				}
				byte[] bmpByteArray = baos.toByteArray();
				Log.i("TAG", "postImg:图片大小kb= " + bmpByteArray.length / 1024);
				is = new ByteArrayInputStream(baos.toByteArray());
				// The encoded bytes are copied to the connection in 10 KB blocks.
				byte[] bytes = new byte[10240];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					httpURLConnection.getOutputStream().write(bytes, 0, len);
				}
				is.close();
				httpURLConnection.getOutputStream().write("\r\n".getBytes());
				byte[] end_data = ("--" + BOUNDARY + "--" + "\r\n").getBytes();// 定义最后数据分隔线
				httpURLConnection.getOutputStream().write(end_data);
				httpURLConnection.getOutputStream().flush();
				httpURLConnection.getOutputStream().close();
				/** 获取响应码 200=成功 当响应成功，获取响应的流 */
				int res = httpURLConnection.getResponseCode();
				Log.i("TAG", "submit:conn.getResponseCode() " + httpURLConnection.getResponseCode());

				if (res == 200) {
					Log.i("TAG", "postForm: 777777");
					InputStream input = httpURLConnection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(input));
					StringBuffer sb2 = new StringBuffer();
					String readLine;
					try {
						while ((readLine = br.readLine()) != null) {
							sb2.append(readLine);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsonData = sb2.toString();

					Log.i("TAG", "postForm: " + jsonData);
				} else {
					jsonData = "{\"code\":1,\"msg\":\"返回错误代码" + res + "\"}";
				}
				Log.i("TAG", "postForm: " + jsonData);
				JSONObject jsonobject = new JSONObject(new JSONTokener(jsonData));
				if ((flag == 1) && (jsonobject.getInt("code") == 2)) {
					flag = 2;
					class_sql maindb = new class_sql(mContext);
					SQLiteDatabase db = maindb.db();
					Cursor cursor = db.rawQuery("select * from " + "main", null);
					Log.i("TAG", "token过期，重新登陆" + cursor.getCount());
					String username = "";
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						username = cursor.getString(cursor.getColumnIndex("user"));
					}
					String userpass = "";
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						userpass = cursor.getString(cursor.getColumnIndex("pass"));
					}
					newurl = MainActivity.home_url + "/user/login?" + "uname=" + URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(userpass, "UTF-8");
				} else if ((flag == 2) && (jsonobject.getInt("code") == 0)) {
					// 重新登录成功
					String cookieVal = httpURLConnection.getHeaderField("Set-Cookie");
					Log.i("TAG", "cookie value received");
					if (cookieVal != null) {
						sessionId = cookieVal.split(";")[0];
					}

					flag = 3;
					Log.i("TAG", "修改前的tokenurl" + oldurl);
					newurl = oldurl;
					Log.i("TAG", "修改后的tokenurl" + newurl);
				} else {

					flag = 0;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			jsonData = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "").replace("'", "") + "\"}";
		} catch (IOException e) {
			e.printStackTrace();
			jsonData = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "").replace("'", "") + "\"}";
		} catch (JSONException e) {
			e.printStackTrace();
			jsonData = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "").replace("'", "") + "\"}";
		}
		return jsonData;
	}

	// form表单上传数据
	public static String postForm(Context mContext, String urltext, Map<String, String> params) {
		String jsonData = "{\"code\":1,\"msg\":\"亲，你总要联个网才行\"}";
		String BOUNDARY = java.util.UUID.randomUUID().toString();

		try {
			int flag = 1;
			String newurl = MainActivity.home_url + urltext;
			String oldurl = newurl;
			Log.i("TAG", "postForm: " + newurl);
			while (flag > 0) {
				URL url = new URL(newurl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setChunkedStreamingMode(3 * 1024);
				httpURLConnection.setReadTimeout(10000);
				httpURLConnection.setConnectTimeout(2000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				// 传sessionId
				if (sessionId != null) {
					httpURLConnection.setRequestProperty("Cookie", sessionId);
				}
				httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
				/** 创建请求参数 */
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(BOUNDARY).append("\r\n");
					sb.append("Content-Disposition:form-data; name=\"").append(entry.getKey()).append("\"").append("\r\n");
					sb.append("\r\n");
					sb.append(entry.getValue()).append("\r\n");
					httpURLConnection.getOutputStream().write(sb.toString().getBytes());
					Log.i("TAG", "submit:输入参数 " + sb.toString());
				}
				// With an empty map the body holds only the closing boundary; a null map throws
				// NullPointerException, which these catches do not handle.
				byte[] end_data = ("--" + BOUNDARY + "--" + "\r\n").getBytes();// 定义最后数据分隔线
				httpURLConnection.getOutputStream().write(end_data);
				httpURLConnection.getOutputStream().flush();
				httpURLConnection.getOutputStream().close();
				/** 获取响应码 200=成功 当响应成功，获取响应的流 */
				int res = httpURLConnection.getResponseCode();
				Log.i("TAG", "submit:conn.getResponseCode() " + httpURLConnection.getResponseCode());

				if (res == 200) {
					Log.i("TAG", "postForm: 777777");
					InputStream input = httpURLConnection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(input));
					StringBuffer sb2 = new StringBuffer();
					String readLine;
					try {
						while ((readLine = br.readLine()) != null) {
							sb2.append(readLine);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsonData = sb2.toString();

					Log.i("TAG", "postForm: " + jsonData);
				} else {
					jsonData = "{\"code\":1,\"msg\":\"返回错误代码" + res + "\"}";
				}
				Log.i("TAG", "postForm: " + jsonData);
				JSONObject jsonobject = new JSONObject(new JSONTokener(jsonData));
				if ((flag == 1) && (jsonobject.getInt("code") == 2)) {
					flag = 2;
					class_sql maindb = new class_sql(mContext);
					SQLiteDatabase db = maindb.db();
					Cursor cursor = db.rawQuery("select * from " + "main", null);
					Log.i("TAG", "token过期，重新登陆" + cursor.getCount());
					String username = "";
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						username = cursor.getString(cursor.getColumnIndex("user"));
					}
					String userpass = "";
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						userpass = cursor.getString(cursor.getColumnIndex("pass"));
					}
					newurl = MainActivity.home_url + "/user/login?" + "uname=" + URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(userpass, "UTF-8");
				} else if ((flag == 2) && (jsonobject.getInt("code") == 0)) {
					// 重新登录成功
					String cookieVal = httpURLConnection.getHeaderField("Set-Cookie");
					Log.i("TAG", "cookie value received");
					if (cookieVal != null) {
						sessionId = cookieVal.split(";")[0];
					}
					flag = 3;
					Log.i("TAG", "修改前的tokenurl" + oldurl);
					newurl = oldurl;
					Log.i("TAG", "修改后的tokenurl" + newurl);
				} else {
					flag = 0;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			jsonData = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "").replace("'", "") + "\"}";
		} catch (IOException e) {
			e.printStackTrace();
			jsonData = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "").replace("'", "") + "\"}";
		} catch (JSONException e) {
			e.printStackTrace();
			jsonData = "{\"code\":1,\"msg\":\"" + e.toString().replace("\"", "").replace("'", "") + "\"}";
		}
		return jsonData;
	}

	/**
	 * 读取网络图片
	 */
	public static Bitmap geturlBitmap(String url) {
		// The URL is used as given, without home_url; the result is null when the connection fails
		// or the stream cannot be decoded.
		Bitmap bitmap = null;
		try {
			URL myFileURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			Log.i("TAG5", "geturlBitmap: " + url);
		} catch (Exception e) {
			Log.i("TAG5", "geturlBitmap: " + e.toString());
		}
		return bitmap;
	}

	public static void savetype(Context mContext, Object rejsonstr) {
		try {
			// A non-JSONObject argument throws ClassCastException, which is not caught here.
			JSONObject json = (JSONObject) rejsonstr;

			class_sql udbt = new class_sql(mContext);
			ContentValues cValue;

			JSONArray list = json.getJSONArray("wg");
			// 重新复制类型表，先把旧表删除
			udbt.delt("#@__wg");
			for (int i = 0; i < list.length(); i++) {
				cValue = new ContentValues();
				cValue.put("id", list.getJSONObject(i).getInt("id"));
				cValue.put("name", list.getJSONObject(i).getString("name"));

				udbt.inst("#@__wg", cValue);
			}
			// 机构选择
			list = json.getJSONArray("org");
			// 重新复制类型表，先把旧表删除
			udbt.delt("organ");
			for (int i = 0; i < list.length(); i++) {
				cValue = new ContentValues();
				cValue.put("id", list.getJSONObject(i).getInt("id"));
				cValue.put("name", list.getJSONObject(i).getString("name"));
				cValue.put("grpid", list.getJSONObject(i).getString("grpid"));
				cValue.put("upid", list.getJSONObject(i).getString("upid"));

				udbt.inst("organ", cValue);
			}
			list = json.getJSONArray("org2");
			// 重新复制类型表，先把旧表删除
			udbt.delt("org2");
			for (int i = 0; i < list.length(); i++) {
				cValue = new ContentValues();
				cValue.put("id", list.getJSONObject(i).getInt("id"));
				cValue.put("name", list.getJSONObject(i).getString("name"));

				udbt.inst("org2", cValue);
			}
			list = json.getJSONArray("list");
			// 重新复制类型表，先把旧表删除
			udbt.delt("#@__type");
			for (int i = 0; i < list.length(); i++) {
				cValue = new ContentValues();
				cValue.put("id", list.getJSONObject(i).getInt("id"));
				cValue.put("title", list.getJSONObject(i).getString("title"));
				cValue.put("oid", list.getJSONObject(i).getInt("oid"));

				udbt.inst("#@__type", cValue);
			}
			// 免单获奖类型
			list = json.getJSONArray("mdhj");
			// 重新复制类型表，先把旧表删除
			udbt.delt("mdhjtype");
			for (int i = 0; i < list.length(); i++) {
				cValue = new ContentValues();
				cValue.put("id", list.getJSONObject(i).getInt("id"));
				cValue.put("name", list.getJSONObject(i).getString("name"));

				udbt.inst("mdhjtype", cValue);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scales a bitmap to newWidth, and to newHeight when that is positive; otherwise the height
	 * follows the width ratio.
	 */
	public static Bitmap thumbitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// With newHeight 0 the bitmap is only shrunk, never enlarged: width 400 with newWidth 500
		// returns bm itself. Width 2000 and height 1500 give scale 0.25 and a 500×375 result.
		if (newHeight != 0 || newWidth < width) {
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight;
			if (newHeight > 0) {
				scaleHeight = ((float) newHeight) / height;
			} else {
				scaleHeight = scaleWidth;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// The filter flag smooths the result; a new bitmap is returned and bm is left
			// unchanged.
			return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		}
		return bm;
	}

	public static void Toast(Context mContext, String msg, int ctime, int showtype) {
		Toast toast = Toast.makeText(mContext, msg, ctime);
		// showtype 1 and 2 center the default toast and prepend an icon character; 3 shows a top
		// red banner; any other value shows a plain toast.
		if (showtype == 1 || showtype == 2) {
			toast.setGravity(Gravity.CENTER, 0, 0);
			// This cast relies on the default toast view being a LinearLayout.
			LinearLayout toastView = (LinearLayout) toast.getView();
			TextView iconText = new TextView(mContext);
			iconText.setText(showtype == 2 ? "\u24e5" : showtype == 1 ? "\u24e7" : "");
			iconText.setTextColor(Color.WHITE);
			iconText.setTextSize(dp2pix(mContext, 17));
			iconText.setGravity(Gravity.CENTER);
			
			toastView.addView(iconText, 0);
			toast.setView(toastView);
		} else if (showtype == 3) {
			// Top-aligned, stretched across the width and pushed down 100 px, with 25 px side
			// margins around the message.
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 100);
			LinearLayout toastLayout = new LinearLayout(mContext);
			toastLayout.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(25, 0, 25, 0);
			TextView msgText = new TextView(mContext);
			msgText.setText(msg);
			msgText.setBackgroundColor(Color.RED);
			msgText.setTextColor(Color.WHITE);
			msgText.setPadding(16, 16, 16, 16);
			msgText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			msgText.setGravity(Gravity.CENTER);
			toastLayout.addView(msgText, params);
			toast.setView(toastLayout);
		}
		toast.show();
	}

	// 工作线程里Looper.prepare()并显示Toast后调用：Toast显示完(最长3.5秒)后退出消息循环，线程随之结束
	public static void loop() {
		// The Handler binds to the calling thread's Looper, so Looper.prepare() must already have
		// run there; loop() then blocks until the delayed quitSafely after 5 seconds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Looper.myLooper().quitSafely();
			}
		}, 5000);
		Looper.loop();
	}

	// 按点分隔的各段数字比较版本号，a比b新时返回正数
	public static int vercomp(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			// Non-digits are stripped and missing segments count as 0, so "2b" equals "2" and
			// "1.2" equals "1.2.0".
			String p = i < x.length ? x[i].replaceAll("\\D", "") : "", q = i < y.length ? y[i].replaceAll("\\D", "") : "";
			// Segments are compared as numbers, not text: for "1.2.10" against "1.2.9" the third
			// segment gives 10 > 9, so the result is positive. A digit run too long for a long
			// throws NumberFormatException.
			int d = Long.compare(p.isEmpty() ? 0 : Long.parseLong(p), q.isEmpty() ? 0 : Long.parseLong(q));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public static String getVersion() {
		try {
			// Uses MainActivity's context instead of a parameter; on failure the exception text is
			// returned in place of a version name.
			PackageManager manager = MainActivity.getcontext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(MainActivity.getcontext().getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	public static int is3GorWifi(Context context) {
		int NetType = 1;
		ConnectivityManager mg = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mg != null) {
			NetworkInfo mNetWorkInfo = mg.getActiveNetworkInfo();
			if (mNetWorkInfo != null) {
				Log.i("TAG", "" + mNetWorkInfo.getType());
				// Returns 0 for no network, then 1 mobile, 2 Wi-Fi, 3 Bluetooth, 4 Ethernet and 5
				// for any other type.
				NetType = mNetWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : mNetWorkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 2 : mNetWorkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ? 3 : mNetWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ? 4 : 5;
			} else {
				NetType = 0;
			}
		} else {
			NetType = 0;
		}
		return NetType;
	}

	/**
	 * 使用md5算法计算摘要
	 */
	public static String md5(String plainText) {
		String reMd5 = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			// The digest is read as a positive number and printed in hex, so leading zero digits
			// are dropped and the string can be shorter than 32 characters. A null input ends in
			// the catch and returns null.
			reMd5 = new BigInteger(1, md.digest()).toString(16);
			return reMd5;
		} catch (Exception e) {
		}
		return reMd5;

	}

	public static int dp2pix(Context mContext, int dpdata) {
		DisplayMetrics metrics = new DisplayMetrics();
		MainActivity.getcontext().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixels are densityDpi × dp / 160 with integer truncation, e.g. 480 dpi and 17 dp give
		// 51; the metrics come from MainActivity, not mContext.
		return (metrics.densityDpi * dpdata) / DisplayMetrics.DENSITY_DEFAULT;
	}
}
