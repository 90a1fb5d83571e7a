package com.talvara.sflashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvara.net.HttpUtil;
import com.talvara.util.AdUtil;
import com.talvara.util.Constants;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("NewApi") // 禁止 API 警告
public class MainActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, SurfaceHolder.Callback {
	
	protected static final int UPDATE_TIME = 0; // 消息ID

	private ImageView hourH, hourL, minH, minL;// 声明 小时 分钟 的图片

	private HandlerThread mThread;
	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;

	private boolean isOpen = false;
	private boolean isPilot = false;

	private Button lightBtn, flashBtn, pilotBtn;
	private Handler timeHandler;
	private Timer timer;

	private long lastBackTime;

	// 联网更新相关
	private String message = "";
	private String updateUrl = "";
	private Handler mAsyncHandler;
	private boolean iadFlag = false;
	private int iadShowEveryTime = 2;
	private int turnOffTimes = 0;// 关闭闪光灯次数

	// 天气相关
	private JSONObject todayweajson = null;

	// 广告切换
	private String adswitch = "0";

	private String bannerswitch = "2";
	private String tpswitch = "0";

	private Bitmap bitmap;
	TelephonyManager tm = null;
	WifiManager wifi = null;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_TIME: // 更新时间
					Time time = new Time();
					time.setToNow();

					int hour = time.hour;
					int min = time.minute;

					int hourHbit = hour / 10;
					int hourLbit = hour % 10;
					int minHbit = min / 10;
					int minLbit = min % 10;

					hourH.setImageResource(getTimeIconResId(hourHbit));
					hourL.setImageResource(getTimeIconResId(hourLbit));
					minH.setImageResource(getTimeIconResId(minHbit));
					minL.setImageResource(getTimeIconResId(minLbit));
					break;
				}
			}
		};

		timer = new Timer();
		MyTime myTime = new MyTime();
		timer.schedule(myTime, 0, 1000);// 计时器，参数2是线程启动的延迟时间，参数3是每次更新的间隔

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		timer.cancel();
	}

	RelativeLayout mAdContainer;

	public void init() {

		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		wifi = (WifiManager) getSystemService(WIFI_SERVICE);

		Constants.androidid = Settings.System.getString(
				getContentResolver(), Settings.System.ANDROID_ID);
		Constants.serialNo = getSerialNo();
		Constants.imei = tm.getDeviceId();
		Constants.imsi = tm.getSubscriberId();
		WifiInfo info = wifi.getConnectionInfo();

		Constants.mac = info.getMacAddress();

		Constants.network = "" + tm.getNetworkType();

		Constants.mobilenum = tm.getLine1Number();

		Constants.device = android.os.Build.MODEL;

		mAdContainer = findViewById(R.id.adcontainer);

		AdUtil.icon(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();

		hourH = findViewById(R.id.hourHbit);
		hourL = findViewById(R.id.hourLbit);
		minH = findViewById(R.id.minHbit);
		minL = findViewById(R.id.minLbit);

		mSurfaceView = findViewById(R.id.surface_view);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		lightBtn = findViewById(R.id.light_btn);
		lightBtn.setOnClickListener(this);
		lightBtn.setOnTouchListener(this);

		flashBtn = findViewById(R.id.flash_btn);
		flashBtn.setOnClickListener(this);
		flashBtn.setOnTouchListener(this);

		pilotBtn = findViewById(R.id.pilot_btn);

		toAppAd = findViewById(R.id.add_other_app);
		toAppAd.setOnClickListener(this);

		// 联网更新

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					json = new JSONObject(HttpUtil.activeUser(MainActivity.this));
					if (HttpUtil.jsonGetString(json, "msg") != null
							&& !HttpUtil.jsonGetString(json, "msg").equals("")) {
						message = json.getString("msg");
						updateUrl = json.getString("url");
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}


					Log.i("flash", "json=" + json.toString());

					try {
						if (HttpUtil.jsonGetString(json, "iadflag") != null
								&& HttpUtil.jsonGetString(json, "iadflag")
										.equals("1")) {
							iadFlag = true;
						} else {
							iadFlag = false;
						}

						if (HttpUtil.jsonGetString(json, "appwall") != null
								&& HttpUtil.jsonGetString(json, "appwall")
										.equals("1")) {
							toAppAdIsvisible = true;
							Message message = new Message();
							message.what = 150;
							handler.sendMessage(message);
						} else {
							toAppAdIsvisible = false;
							Message message = new Message();
							message.what = 150;
							handler.sendMessage(message);
						}

						if (HttpUtil.jsonGetString(json, "iadtime") != null
								&& !HttpUtil.jsonGetString(json, "iadtime")
										.equals("")) {
							iadShowEveryTime = Integer.parseInt(HttpUtil
									.jsonGetString(json, "iadtime").toString());

						}
						if (HttpUtil.jsonGetString(json, "adswitch") != null
								&& !HttpUtil.jsonGetString(json, "adswitch")
										.equals("")) {
							adswitch = HttpUtil.jsonGetString(json, "adswitch").toString();
						}
						if (HttpUtil.jsonGetString(json, "tpswitch") != null
								&& !HttpUtil.jsonGetString(json, "tpswitch")
										.equals("")) {
							tpswitch = HttpUtil.jsonGetString(json, "tpswitch").toString();
						}
						if (HttpUtil.jsonGetString(json, "bannerswitch") != null
								&& !HttpUtil.jsonGetString(json, "bannerswitch")
										.equals("")) {
							bannerswitch = HttpUtil
									.jsonGetString(json, "bannerswitch").toString();
						}
						
						if (HttpUtil.jsonGetString(json, "ddcreate") != null
								&& HttpUtil.jsonGetString(json, "ddcreate").equals("1")) {
							Message message = new Message();
							message.what = 300;
							handler.sendMessage(message);
						}

						// 根据获取的数据进行判断广告启动
						Message message = new Message();
						message.what = 100;
						handler.sendMessage(message);

					} catch (Exception e) {
						Message message = new Message();
						message.what = 100;
						handler.sendMessage(message);
					}

				} catch (Exception e) {
					Message message = new Message();
					message.what = 100;
					handler.sendMessage(message);
					e.printStackTrace();
				}

				// 天气
				try {
					todayweajson = new JSONObject(
							HttpUtil.getTodayWeather(MainActivity.this));

					if (todayweajson != null) {
						String weaImageUrl = todayweajson
								.getString("nightPictureUrl");
						bitmap = returnBitMap(weaImageUrl);

						Message message = new Message();
						message.what = 200;
						handler.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		t.start();
		mThread = new HandlerThread("light");
		mThread.start();

		startService(new Intent(this, NotificationService.class));

	}

	private ImageView toAppAd;
	private boolean toAppAdIsvisible = true;
	private int clickTimes = 0;

	@Override
	public void onClick(View v) {
		int clickId = v.getId();
		Log.e("", "isOpen=" + isOpen);
		switch (clickId) {
		case R.id.light_btn:
			if (isOpen) {
				lightBtn.setBackgroundResource(R.drawable.large_button_1);
				turnOff();
			} else {
				lightBtn.setBackgroundResource(R.drawable.large_button_3);
				turnOn();
			}
			clickTimes++;
			break;

		case R.id.flash_btn:
			if (isPilot) {
				flashBtn.setBackgroundResource(R.drawable.little_button_1);
				pilotBtn.setBackgroundResource(R.drawable.pilot_close);
				onHandler.removeCallbacks(onRunnable);
				turnOff();
				isPilot = false;
			} else {
				flashBtn.setBackgroundResource(R.drawable.little_button_3);
				onHandler.postDelayed(onRunnable, 100);
				isPilot = true;
			}
			clickTimes++;
			break;
		}
	}

	// 处理后台线程发来的消息
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showUpdate(message, updateUrl);
				break;
			case 2:
				Toast.makeText(getApplicationContext(), "获取软件失败",
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), "下载新版本失败",
						Toast.LENGTH_LONG).show();
				break;
			case 100:
				if (bannerswitch.equals("1")) {
				} else if (bannerswitch.equals("2")) {
				}
				break;
			case 150:
				if (!toAppAdIsvisible) {
					toAppAd.setVisibility(View.INVISIBLE);
				}
				break;
			case 200:
				updateTodayWea();
				break;
			case 300:
				getAsyncHandler().post(new Runnable() {
					@Override
					public void run() {
						AdUtil.popupCp(MainActivity.this);
					}
				});
				break;
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int clickId = v.getId();
		switch (clickId) {
		case R.id.light_btn:
			if (isOpen) {
				lightBtn.setBackgroundResource(R.drawable.large_button_4);
			} else {
				lightBtn.setBackgroundResource(R.drawable.large_button_2);
			}
			break;
		case R.id.flash_btn:
			if (isPilot) {
				flashBtn.setBackgroundResource(R.drawable.little_button_4);
			} else {
				flashBtn.setBackgroundResource(R.drawable.little_button_2);
			}
			break;
		}
		return false;
	}

	/**
	 * turn on flash light
	 */
	private void turnOn() {
		Log.e("", "turnOn");
		getAsyncHandler().post(new Runnable() {

			@Override
			public void run() {
				synchronized (MainActivity.this) {

					MainLogic.getRealInstance().regularTimerTask();
					Log.e("", "!isOpen=" + !isOpen);
					if (!isOpen) {
						isOpen = true;
						Log.e("","mCamera="+mCamera);
						if (mCamera == null) {
							try {
								mCamera = Camera.open();
							} catch (Exception e) {
								try {
									mCamera = Camera.open(0);
								} catch (Exception ea) {
									ea.printStackTrace();
								}
							}
						}
						// 相机打开失败时不能开灯
						if (mCamera == null) {
							isOpen = false;
							return;
						}

						Camera.Parameters mParameters;
						mParameters = mCamera.getParameters();
						mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(mParameters);
						mCamera.startPreview();
						Log.i("torch", "turnon........");
					}
				}
			}
		});

	}

	/**
	 * turn off flash light
	 */
	private void turnOff() {
		Log.e("", "turnOff");
		turnOffTimes++;
		getAsyncHandler().post(new Runnable() {

			@Override
			public void run() {
				synchronized (MainActivity.this) {
					if (isOpen && mCamera != null) {
						isOpen = false;
						Camera.Parameters mParameters;
						mParameters = mCamera.getParameters();
						mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(mParameters);
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
						Log.i("torch", "turnoff........");
					}
				}
			}
		});

		Log.d("", "iadFlag=" + iadFlag);
		Log.d("", "isPilot=" + isPilot);
		Log.d("", "adswitch=" + adswitch);
		if (iadFlag && !isPilot) {
			if (turnOffTimes != 0 && turnOffTimes % iadShowEveryTime == 0) {
				Log.e("", "adswitch=" + adswitch);
				if (adswitch != null && adswitch.equals("0")) {
					
					AdUtil.popupQQCP(this);

				} else if (adswitch.equals("1")) {
					
					getAsyncHandler().post(new Runnable() {

						@Override
						public void run() {
							AdUtil.popupDdCp(MainActivity.this);
						}
					});
					
				} else if (adswitch.equals("2")) {
				}
			}
		}

	}

	/** 天气更新 */
	private void updateTodayWea() {

		TextView dateInfo = findViewById(R.id.date_info);
		TextView temperatureRange = findViewById(R.id.temperature_range);
		TextView weatherInfo = findViewById(R.id.weather_info);
		ImageView weaImage = findViewById(R.id.weather_image);
		try {
			String date = todayweajson.getString("newdate");
			String week = todayweajson.getString("newweek");
			dateInfo.setText(week + "  " + date + "  "
					+ todayweajson.getString("city"));
			temperatureRange.setText(todayweajson.getString("temperature"));
			weatherInfo.setText(todayweajson.getString("weather"));
			weaImage.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 得到文件的 mimetype
	@SuppressLint("DefaultLocale")
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		/* 依扩展名的类型决定 MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		// 非 apk 的类型加上通配子类型
		if (!end.equals("apk")) {
			type += "/*";
		}
		return type;
	}

	/**
	 * 下载最新版本的apk
	 */
	protected void downLoadApk() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("下载中...");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(updateUrl, pd);
					sleep(3000);
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 安装apk
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 发送请求，获取服务器的 应用程序文件的资源
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示 sd 卡存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File("/sdcard/appupdate/");
			// 目录不存在就创建
			if (!file.exists()) {
				file.mkdir();
			}
			File file1 = new File("/sdcard/appupdate/update.apk");
			FileOutputStream fos = new FileOutputStream(file1);
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buffer = new byte[1024];

				int len;

				int total = 0;

				while ((len = bis.read(buffer)) != -1) {

					fos.write(buffer, 0, len);

					total += len;

					// 获取current 的进度

					pd.setProgress(total);

				}
			} finally {
				fos.close();

				bis.close();

				is.close();
			}

			return file1;

		} else {

			return null;

		}

	}

	// 更新的信息更新
	public void showUpdate(String message, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 设置显示的版本信息
		builder.setMessage(message);
		builder.setTitle("消息提示");

		// 设置更新按钮
		builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		// 不更新
		builder.setNegativeButton("不了谢谢", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// 显示对话框
		builder.create().show();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public synchronized void surfaceCreated(final SurfaceHolder holder) {
		Log.i("torch", "surfaceCreated............");

		if (mCamera == null) {
			
			try {
				mCamera = Camera.open();
			} catch (Exception e) {
				try {
					mCamera = Camera.open(0);
				} catch (Exception ea) {
					ea.printStackTrace();
				}
			}
		}
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException ea) {
				Log.e("torch", "sur..callback..error:" + ea.getMessage().toString());
			}
		}
	}

	@Override
	public synchronized void surfaceDestroyed(final SurfaceHolder holder) {
		Log.i("torch", "surfaceDestroyed............");

		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		onHandler.removeCallbacks(onRunnable);
		try {
			if (mThread != null) {
				mThread.quit();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String getSerialNo() {
		String serial = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			serial = (String) c.getMethod("get", String.class).invoke(c, "ro.serialno");
		} catch (Exception ignored) {
		}
		return serial;
	}

	private Handler getAsyncHandler() {
		if (mAsyncHandler == null) {
			mAsyncHandler = new Handler(mThread.getLooper());
		}
		return mAsyncHandler;
	}

	// 获取图片
	public Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;

		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();

			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			Log.e("ee", "" + e);
			e.printStackTrace();
		}
		return bitmap;
	}

	private class MyTime extends TimerTask {
		public void run() {
			Time time = new Time();
			time.setToNow();
			int min = time.minute; // 得到分钟
			if (savedMinLbit != (min % 10)) { // 若分钟的第二位不等于保存的分钟的第二位 时间要更新
				timeHandler.sendEmptyMessage(UPDATE_TIME);
				savedMinLbit = min % 10;
			}
		}
	}

	private static int getTimeIconResId(int i) {
		int resIds[] = { R.drawable.num_0, R.drawable.num_1, R.drawable.num_2,
				R.drawable.num_3, R.drawable.num_4, R.drawable.num_5,
				R.drawable.num_6, R.drawable.num_7, R.drawable.num_8,
				R.drawable.num_9 };
		return resIds[i];
	}

	private int savedMinLbit = -1;

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		if (now - lastBackTime < 2000) // first and second click of back
										// button within 2 seconds.
		{
			super.onBackPressed();
		} else {
			Toast.makeText(getApplicationContext(), "再次返回将退出应用",
					Toast.LENGTH_SHORT).show();
			lastBackTime = now;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (tpswitch != null
					&& tpswitch.equals("1")) {
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	Handler onHandler = new Handler();
	Runnable onRunnable = new Runnable() {
		@Override
		public void run() {
			if (isOpen) {
				pilotBtn.setBackgroundResource(R.drawable.pilot_close);
				turnOff();
			} else {
				pilotBtn.setBackgroundResource(R.drawable.pilot_open);
				turnOn();
			}
			onHandler.postDelayed(this, 100);
		}
	};

	AlarmManager alarms = null;

}
