/*
 * Drives the home dashboard of a health-measurement app. It draws dated trend charts for blood
 * pressure, glucose, temperature, BMI, blood lipids, uric acid and blood oxygen, plus an ECG strip
 * and a urine-test table, and offers a side drawer of navigation links and an in-app update check.
 * Data loads as a relay: onResume calls initView, which posts a message query with sign 1, and
 * uiNetReturnData handles each reply and then posts the next table's query with the next sign (1,
 * 2, 3, 4, 5, 7, 8, 9, 10, 11), so the tables arrive one after another. The week, month and year
 * buttons reset the shared range in Conver and the static TIMES granularity, switch every chart's
 * type, and restart the relay through initView. The update path checks the version in an
 * AsyncTask, downloads on a plain thread and returns to the UI thread through m_mainHandler before
 * installing.
 */
package com.zalnolio.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.db.DBManager;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;
import com.quadano.zk.view.CurveChartView;
import com.quadano.zk.view.PathViewByDate;
import com.quadano.zk.view.line;
import com.example.try_downloadfile_progress.Common;
import com.nineoldandroids.view.ViewHelper;
import com.zalnolio.device.history.Jc_bft_history;
import com.zalnolio.device.history.Jc_bgm_history;
import com.zalnolio.device.history.Jc_bmi_history;
import com.zalnolio.device.history.Jc_bpm_history;
import com.zalnolio.device.history.Jc_bua_history;
import com.zalnolio.device.history.Jc_oxi_history;
import com.zalnolio.device.history.Jc_tem_history;
import com.zalnolio.device.history.Jc_ura_history;
import com.zalnolio.sfd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Activity_Index extends FragmentActivity implements OnClickListener,
		NetCallBacks {

	/**
	 * Avatar in the header. The sign-1 reply fills it with a thumbnail sized to its current width
	 * and height, and tapping it opens the left drawer.
	 */
	private ImageView image_icon;
	/**
	 * Show the content and title of the first pushed message from the sign-1 reply. Tapping the
	 * content opens the advice screen.
	 */
	private TextView jieguojianyi, jieguojianyititle;
	/**
	 * Period selectors. Whichever one was tapped gets the greenbtn background and the other two
	 * get bluebtn, so the green one marks the active range.
	 */
	private Button getdateweek;
	private Button getdatemonth;
	private Button getdateyear;
	/**
	 * Each chart is filled by one step of the relay: pvbmi by sign 7, pvoxi by 11, pvbpm by 2,
	 * pvbgm by 3, pvtem by 5, pvbft by 8 and pvbua by 9.
	 */
	private PathViewByDate pvbmi;
	private PathViewByDate pvoxi;
	private PathViewByDate pvbpm;
	private PathViewByDate pvbgm;
	private PathViewByDate pvtem;
	private PathViewByDate pvbft;
	private PathViewByDate pvbua;
	/**
	 * Looked up in initView, which runs from onResume, so it is assigned before the avatar's click
	 * listener can use it.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * Rebuilt from scratch on every sign-10 reply: all rows are removed, then twelve fresh rows
	 * are added.
	 */
	private TableLayout tableLayoutura;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first back
	 * press always shows the toast instead of closing.
	 */
	private long mExitTime;
	/**
	 * Each glucose button selects one of the linebgm series together with its own background band
	 * layout (see onClick).
	 */
	private Button bgmkf;
	private Button bgmfh1;
	private Button bgmfh2;
	private Button bgmsj;
	private Button menu;
	private DBManager mgr;
	private String TAG = Activity_Index.class.getName();
	/**
	 * Created with this activity as both context and callback. Every Post carries a sign, and the
	 * reply comes back into uiNetReturnData with that same sign, which picks the parsing branch.
	 */
	private Net MyNet = new Net(this,this);
	/**
	 * File name for the downloaded update package under external storage. Set in initVariable and
	 * shared by downFile and update, so both refer to the same file.
	 */
	String m_appNameStr;
	/**
	 * Created in initVariable on the UI thread. downFile's worker thread posts through it so that
	 * dialogs and toasts run on the main thread.
	 */
	Handler m_mainHandler;
	/**
	 * Filled by postCheckNewestVersionCommand2Server from the server's android_code, android_name
	 * and android_cont. The code is set to -1 when the check fails.
	 */
	long m_newVerCode;
	String m_newVerName;
	String m_newcont;
	ProgressDialog m_progressDlg;
	// BMI
	private line linebmiweight = new line();
	/**
	 * The line objects are reused across refreshes. Each relay step replaces their DataArr and
	 * DateArr with new arrays sized to the latest reply, so points from an earlier period are not
	 * carried over.
	 */
	private line linebmi = new line();
	// 血氧
	private line lineoxi = new line();
	// 血氧
	private line lineoxihb = new line();
	// 血压
	private line linebpmh = new line();
	private line linebpml = new line();
	private line linebpmp = new line();
	private line linebpmht = new line();
	// 血糖
	private line linebgm0 = new line();
	private line linebgm1 = new line();
	private line linebgm2 = new line();
	private line linebgm3 = new line();
	// 体温
	private line linetem = new line();
	// 血脂
	private line linebftCHOL = new line();
	private line linebftHDLCHOL = new line();
	private line linebftTRIG = new line();
	private line linebftCALCLDL = new line();
	// 尿酸
	private line linebua = new line();
	private RelativeLayout cssz;
	private Button equipmentScaning;
	private int DTIME = 1000 * 60 * 5;
	private int INTINFO = 0;
	/**
	 * ECG strip. It is configured at the end of onCreate and given real samples only by the sign-4
	 * reply.
	 */
	CurveChartView chart = null;
	/**
	 * Request body for the next relay step. Each branch of uiNetReturnData overwrites it just
	 * before posting.
	 */
	private String json = "";
	private Handler handlerdoinfo = new Handler();
	/**
	 * Granularity sent as "type" in every dogetview query: "day" for the week and month views and
	 * "month" for the year view. Because it is static, its value is shared by all instances of
	 * this activity.
	 */
	private static String TIMES = "day";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, otherwise every lookup returns
		// null.
		setContentView(R.layout.activity_index);
		Nav.SetTitle(this, "");
		BluetoothScan.init(this);
		// Prepares the handler and progress dialog that the update flow later relies on.
		initVariable();
		// Loads the chart page whose JavaScript functions SendMsg later calls with each dataset.
		weblodurl();
		jieguojianyi = (TextView) findViewById(R.id.jieguojianyi);
		jieguojianyititle = (TextView) findViewById(R.id.jieguojianyititle);
		bgmkf = (Button) findViewById(R.id.bgmkf);
		bgmfh1 = (Button) findViewById(R.id.bgmfh1);
		bgmfh2 = (Button) findViewById(R.id.bgmfh2);
		bgmsj = (Button) findViewById(R.id.bgmsj);
		bgmkf.setOnClickListener(this);
		bgmfh1.setOnClickListener(this);
		bgmfh2.setOnClickListener(this);
		bgmsj.setOnClickListener(this);
		jieguojianyi.setOnClickListener(this);
		image_icon = (ImageView) findViewById(R.id.image_icon);
		pvbmi = (PathViewByDate) findViewById(R.id.pvbmi);
		pvbmi.setXCount(150, 3);
		pvoxi = (PathViewByDate) findViewById(R.id.pvoxi);
		pvoxi.setXCount(150, 3);
		pvbpm = (PathViewByDate) findViewById(R.id.pvbpm);
		pvbpm.setXCount(200, 4);
		pvbgm = (PathViewByDate) findViewById(R.id.pvbgm);
		pvbgm.setXCount(15, 3);
		pvtem = (PathViewByDate) findViewById(R.id.pvtem);
		pvtem.setXCount(50, 4);
		pvbft = (PathViewByDate) findViewById(R.id.pvbft);
		pvbft.setXCount(10, 5);
		pvbua = (PathViewByDate) findViewById(R.id.pvbua);
		pvbua.setXCount(400, 4);
		// Opens the device search screen. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of
		// that screen in the task by finishing whatever sits above it.
		findViewById(R.id.menu).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent;
				intent = new Intent(Activity_Index.this,
						Activity_Blue_Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		getdateweek = (Button) findViewById(R.id.getdateweek);
		getdatemonth = (Button) findViewById(R.id.getdatemonth);
		getdateyear = (Button) findViewById(R.id.getdateyear);
		getdateweek.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getweeks(arg0);
				getdateweek.setBackgroundResource(R.drawable.greenbtn);
				getdatemonth.setBackgroundResource(R.drawable.bluebtn);
				getdateyear.setBackgroundResource(R.drawable.bluebtn);
			}
		});
		getdatemonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getmonth(arg0);

				// setBackground only exists from API 16. Older devices fall back to the deprecated
				// setBackgroundDrawable, which has the same effect.
				if (Build.VERSION.SDK_INT >= 16) {
					getdateweek.setBackground(getResources().getDrawable(
							R.drawable.bluebtn));
					getdatemonth.setBackground(getResources().getDrawable(
							R.drawable.greenbtn));
					getdateyear.setBackground(getResources().getDrawable(
							R.drawable.bluebtn));
				} else {
					getdateweek.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bluebtn));
					getdatemonth.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.greenbtn));
					getdateyear.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bluebtn));
				}
			}
		});
		getdateyear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getyear(arg0);
				if (Build.VERSION.SDK_INT >= 16) {
					getdateweek.setBackground(getResources().getDrawable(
							R.drawable.bluebtn));
					getdatemonth.setBackground(getResources().getDrawable(
							R.drawable.bluebtn));
					getdateyear.setBackground(getResources().getDrawable(
							R.drawable.greenbtn));
				} else {
					getdateweek.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bluebtn));
					getdatemonth.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bluebtn));
					getdateyear.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.greenbtn));
				}
			}
		});
		image_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opening the drawer also unlocks the left side so it can be swiped closed.
				// initView locks only the right side.
				mDrawerLayout.openDrawer(Gravity.LEFT);
				mDrawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
								Gravity.LEFT);

			}
		});
		findViewById(R.id.indexhujiao).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Activity_Index.this,
						Call.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.logout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Logging out overwrites the stored person for the current local id with UID "0"
				// and blank profile fields. It then clears the in-memory UsersMod, opens sign-in
				// and finishes this screen so that back does not return here.
				DBManager mgr = new DBManager(Activity_Index.this);
				Person person = new Person();
				person.UID = "0";
				person.ID = UsersMod.get_id().toString();
				person.UNAME = "";
				person.USEX = "";
				person.UIDCARD = "";
				person.UBIRTHDAY = "";
				person.UHEIGHT = "";
				person.UIMG = "";
				mgr.updateUID(person);
				UsersMod um = new UsersMod();
				um.clear();
				Intent mainIntent = new Intent().setClass(
						Activity_Index.this, Activity_SignIn.class);
				startActivity(mainIntent);
				finish();

			}
		});
		findViewById(R.id.bind).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent;
				intent = new Intent(Activity_Index.this, Activity_Bind.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.pwdsett).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent;
				intent = new Intent(Activity_Index.this,
						password_sett.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.lsjy).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent;
				intent = new Intent(Activity_Index.this,
						Activity_Advice.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		// Each of the eight history buttons from here down opens the matching Jc_*_history screen
		// with FLAG_ACTIVITY_CLEAR_TOP.
		findViewById(R.id.oxishow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_oxi_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.bpmshow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_bpm_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.bgmshow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_bgm_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.temshow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_tem_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.bmishow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_bmi_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.bftshow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_bft_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.buashow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_bua_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		findViewById(R.id.urashow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Activity_Index.this, Jc_ura_history.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		findViewById(R.id.updateapp).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "-----------------------------------");
				// The version check starts only when MyNet reports a network. Otherwise a short
				// toast asks the user to connect and try again.
				if (MyNet.Available())
					new checkNewestVersionAsyncTask().execute();
				else
					Toast.makeText(getApplicationContext(), "请连接网络后重试",
							Toast.LENGTH_SHORT).show();

			}
		});
		// Sets up the same state as getweeks does, but without calling initView, because onResume
		// starts the relay right after onCreate.
		TIMES = "day";
		// Recomputes the current-week range, which the following lines read back as Conver.STIME
		// and Conver.ETIME.
		Conver.convertWeekByDate(new Date());
		pvbmi.setType(1);
		pvbmi.invalidate();
		pvoxi.setType(1);
		pvoxi.invalidate();
		pvbpm.setType(1);
		pvbpm.invalidate();
		pvbgm.setType(1);
		// The glucose chart's date window is set here directly. The other charts receive theirs
		// only when their relay reply arrives.
		pvbgm.BeginDate = Conver.ConverToDate(Conver.STIME + " 16:00:00 ");
		pvbgm.EndDate = Conver.ConverToDate(Conver.ETIME + " 23:59:59 ");
		pvtem.setType(1);
		pvtem.invalidate();
		pvbft.setType(1);
		pvbft.invalidate();
		pvbua.setType(1);
		pvbua.invalidate();
		chart = (CurveChartView) findViewById(R.id.pvecm);
		// Sets up a single red curve with a fixed data scope of 18 to 26 and no calibration. The
		// one-element zero array gives the view something to draw until the sign-4 reply replaces
		// it.
		chart.setCurveCount(1);
		chart.setMaxHarizonLineCount(10);
		chart.setCurveColor(new int[]{Color.RED});
		chart.setDataScope(18, 26);
		chart.setCalibrationOn(false);
		chart.setData(new float[]{0});

	}

	WebView webbox;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void weblodurl() {
		webbox = (WebView) findViewById(R.id.webView1);
		webbox.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				Log.e("结束", "结束" + url);

				super.onPageFinished(view, url);
			}
		});

		webbox.loadUrl("file:///android_asset/highcharts/index.htm");

		// 设置WebView属性，能够执行Javascript脚本
		webbox.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Pushes a JSON dataset into the chart page by calling one JavaScript function chosen by the
	 * relay sign. It returns "OK" whether or not a call was made.
	 */
	public String SendMsg(String vmsg, int types) {
		String ReJs = "";

		try {
			// The text is URL-encoded twice, so the result holds only letters, digits and percent
			// escapes and can sit inside the double-quoted JS literal. For example, {"a":1}
			// becomes %7B%22a%22%3A1%7D after the first pass and %257B%2522a%2522%253A1%257D after
			// the second.
			ReJs = URLEncoder.encode(vmsg, "UTF-8");
			ReJs = URLEncoder.encode(ReJs, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The case labels match the relay signs that call this method. Types with no case here,
		// such as 4 and 10, make no WebView call.
		switch (types) {
			case 11:
				webbox.loadUrl("javascript:getoxi(\"" + ReJs + "\")");
				break;
			case 2:
				webbox.loadUrl("javascript:getbpm(\"" + ReJs + "\")");
				break;
			case 3:
				webbox.loadUrl("javascript:getbgm(\"" + ReJs + "\")");
				break;
			case 5:
				webbox.loadUrl("javascript:gettem(\"" + ReJs + "\")");
				break;
			case 7:
				Log.e("体脂体重秤", vmsg);
				webbox.loadUrl("javascript:getbmi(\"" + ReJs + "\")");
				break;
			case 8:
				webbox.loadUrl("javascript:getbft(\"" + ReJs + "\")");
				break;
			case 9:
				webbox.loadUrl("javascript:getbua(\"" + ReJs + "\")");
				break;
		}
		return "OK";
	}

	@Override
	public void onClick(View arg0) {
		System.out.println(arg0.getId());
		try {
			switch (arg0.getId()) {
				case R.id.jieguojianyi:
					Intent intent;
					intent = new Intent(Activity_Index.this,
							Activity_Advice.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				case R.id.bgmkf:
					pvbgm.bgColorBox = new float[]{2.66f, 2.78f, 3.22f, 4f};
					pvbgm.bgcolor = new int[]{PathViewByDate.BGCOLOR_RED,
							PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
							PathViewByDate.BGCOLOR_RED};
					pvbgm.setDate(linebgm0);
					break;
				case R.id.bgmfh1:
					// Five thresholds pair with five colours here, compared with four of each for
					// the other buttons.
					pvbgm.bgColorBox = new float[]{1.78f, 2.1200001f, 2.66f, 3.22f, 4f};
					pvbgm.bgcolor = new int[]{PathViewByDate.BGCOLOR_RED,
							PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
							PathViewByDate.BGCOLOR_YELLOW,
							PathViewByDate.BGCOLOR_RED};
					pvbgm.setDate(linebgm1);
					break;
				case R.id.bgmfh2:
					pvbgm.bgColorBox = new float[]{2.1f, 2.44f, 3.22f, 4f};
					pvbgm.bgcolor = new int[]{PathViewByDate.BGCOLOR_RED,
							PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
							PathViewByDate.BGCOLOR_RED};
					pvbgm.setDate(linebgm2);
					break;
				case R.id.bgmsj:
					pvbgm.bgColorBox = new float[]{1.78f, 2.1200001f, 3.22f, 4f};
					pvbgm.bgcolor = new int[]{PathViewByDate.BGCOLOR_RED,
							PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
							PathViewByDate.BGCOLOR_RED};
					pvbgm.setDate(linebgm3);
					break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
		initEvents();

	}

	/**
	 * Looks up the drawer, keeps the right drawer locked closed so it cannot be swiped out, and
	 * starts the data relay with the msgpush query (page 0, user id inserted as an unquoted
	 * number) under sign 1. getweeks, getmonth and getyear also call this to reload after changing
	 * the range.
	 */
	private void initView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		// 设置手势不可拉出
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				Gravity.RIGHT);

		String push = "data={\"userid\":" + UsersMod.get_uID()
				+ ",\"tablename\":\"msgpush\",\"page\":0}";
		MyNet.Post("/ser/exam/$query.html", push, 1);
	}

	private void initEvents() {
		// The listener animates the content view while a drawer slides and re-locks the right
		// drawer on close. It reads drawerView.getTag(), so every drawer view must carry a
		// non-null tag.
		mDrawerLayout.setDrawerListener(new DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

				View mContent = mDrawerLayout.getChildAt(0);
				View mMenu = drawerView;
				// scale goes from 1 when closed to 0 when fully open. rightScale therefore shrinks
				// the content from 1.0 to 0.8. For example, slideOffset 0.5 gives scale 0.5 and
				// rightScale 0.9.
				float scale = 1 - slideOffset;
				float rightScale = 0.8f + scale * 0.2f;

				// A right drawer grows from 0.7 to 1 and fades in from 0.6 to 1 alpha. At
				// slideOffset 0.5 it sits at 0.85 scale and 0.8 alpha, while the content shifts by
				// the menu width times the offset and shrinks about its left-middle pivot.
				if (drawerView.getTag().equals("RIGHT")) {
					float leftScale = 1 - 0.3f * scale;

					ViewHelper.setScaleX(mMenu, leftScale);
					ViewHelper.setScaleY(mMenu, leftScale);
					ViewHelper.setAlpha(mMenu, 0.6f + 0.4f
							* (1 - scale));
					ViewHelper
							.setTranslationX(mContent,
									mMenu.getMeasuredWidth()
											* (1 - scale));
					ViewHelper.setPivotX(mContent, 0);
					ViewHelper.setPivotY(mContent,
							mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
				} else {
					// A left drawer only moves and shrinks the content, using the right-middle
					// pivot so the content stays attached to the drawer's edge.
					ViewHelper.setTranslationX(mContent, mMenu.getMeasuredWidth()
							* slideOffset);
					ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
					ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
				}

			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// The drawer is locked again on every close, so the right drawer cannot be swiped
				// open afterwards.
				mDrawerLayout.setDrawerLockMode(
						DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only finishes the activity when it is pressed twice within 2000 ms. A slower press
		// shows the toast and restarts the window. Both paths consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次返回桌面", 1).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void getweeks(View view) {
		// The literal 1 passed as the toast duration equals Toast.LENGTH_LONG.
		Toast.makeText(this, "周视图", 1).show();
		// The week view still queries with "day" granularity. Only the chart type (1 here) and the
		// date range differ from the month view.
		TIMES = "day";
		Conver.convertWeekByDate(new Date());
		pvbmi.setType(1);
		pvbmi.invalidate();
		pvoxi.setType(1);
		pvoxi.invalidate();
		pvbpm.setType(1);
		pvbpm.invalidate();
		// In this method pvbgm's window is set before its type changes, while getmonth and getyear
		// set the type first.
		pvbgm.BeginDate = Conver.ConverToDate(Conver.STIME + " 16:00:00 ");
		pvbgm.EndDate = Conver.ConverToDate(Conver.ETIME + " 23:59:59 ");
		pvbgm.setType(1);
		pvbgm.invalidate();
		pvtem.setType(1);
		pvtem.invalidate();
		pvbft.setType(1);
		pvbft.invalidate();
		pvbua.setType(1);
		pvbua.invalidate();
		// Restarts the relay so that every chart refetches for the new range.
		initView();
	}

	public void getmonth(View view) {
		Toast.makeText(this, "月视图", 1).show();
		// The month view keeps "day" granularity, uses chart type 2, and takes its range from
		// convertMonthByDate.
		TIMES = "day";
		Conver.convertMonthByDate(new Date());
		pvbmi.setType(2);
		pvbmi.invalidate();
		pvoxi.setType(2);
		pvoxi.invalidate();
		pvbpm.setType(2);
		pvbpm.invalidate();
		pvbgm.setType(2);
		pvbgm.BeginDate = Conver.ConverToDate(Conver.STIME + " 16:00:00 ");
		pvbgm.EndDate = Conver.ConverToDate(Conver.ETIME + " 23:59:59 ");
		pvtem.setType(2);
		pvtem.invalidate();
		pvbft.setType(2);
		pvbft.invalidate();
		pvbua.setType(2);
		pvbua.invalidate();
		initView();
	}

	public void getyear(View view) {
		Toast.makeText(this, "年视图", 1).show();
		// The year view is the only one that asks the server for "month" granularity. It uses
		// chart type 3 and a range starting at the year's first day.
		TIMES = "month";
		Conver.getYearFirst(new Date());
		pvbmi.setType(3);
		pvbmi.invalidate();
		pvoxi.setType(3);
		pvoxi.invalidate();
		pvbpm.setType(3);
		pvbpm.invalidate();
		pvbgm.setType(3);
		pvbgm.BeginDate = Conver.ConverToDate(Conver.STIME + " 16:00:00 ");
		pvbgm.EndDate = Conver.ConverToDate(Conver.ETIME + " 23:59:59 ");
		pvtem.setType(3);
		pvtem.invalidate();
		pvbft.setType(3);
		pvbft.invalidate();
		pvbua.setType(3);
		pvbua.invalidate();
		initView();
	}

	/**
	 * Relay steps after the first post here. This uses the two-argument Post with only a body and
	 * a sign, unlike the path-plus-body form in initView.
	 */
	public void HttpPost(int t, String json) {
		MyNet.Post(json, t);
	}

	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		switch (tSign) {
			case 1:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.getString("data").equals("")) {
							JSONArray jsonData = jsonObject
									.getJSONArray("data");
							// Only the first pushed message is shown. An empty array makes
							// getJSONObject(0) throw, which skips the texts and the avatar update
							// below.
							jieguojianyi.setText(jsonData.getJSONObject(0)
									.getString("content").toString());
							jieguojianyititle.setText(jsonData.getJSONObject(0)
									.getString("title").toString());
						}
					}
					// The avatar refresh sits inside the same try, so it runs after a failed
					// result but not after a parse exception.
					image_icon.setImageBitmap(Conver.getImageThumbnail(
							UsersMod.get_uImgLocal(), image_icon.getWidth(),
							image_icon.getHeight()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Every dogetview query has this shape: tablename, the TIMES granularity, the
				// quoted user id, begintime from Conver.STIME and endtime from Conver.ETIME with "
				// 23:59:59" appended so the last day is included.
				json = "action=dogetview&data={\"tablename\":\"bpm\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				MyNet.Post(json, 2);
				break;
			case 2:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							SendMsg(jsonObject.get("data") + "", 2);
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							// Four parallel series share the reply's length and its createdate
							// timestamps: systolic, diastolic, their difference, and pulse.
							linebpmh.DataArr = new Double[numberList.length()];
							linebpmh.DateArr = new Date[numberList.length()];
							linebpmh.Color = PathViewByDate.COLOR_PINK;
							linebpml.DataArr = new Double[numberList.length()];
							linebpml.DateArr = new Date[numberList.length()];
							linebpml.Color = PathViewByDate.COLOR_BLUE;
							linebpmp.DataArr = new Double[numberList.length()];
							linebpmp.DateArr = new Date[numberList.length()];
							linebpmp.Color = PathViewByDate.COLOR_GREEN;
							linebpmht.DataArr = new Double[numberList.length()];
							linebpmht.DateArr = new Date[numberList.length()];
							linebpmht.Color = PathViewByDate.COLOR_RED;
							pvbpm.BeginDate = Conver.ConverToDate(Conver.STIME
									+ " 16:00:00 ");
							pvbpm.EndDate = Conver.ConverToDate(Conver.ETIME
									+ " 23:59:59 ");
							// 返回底色及分界点
							pvbpm.bgColorBox = new float[]{2.6f, 3.8f, 5f};
							pvbpm.bgcolor = new int[]{
									PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
									PathViewByDate.BGCOLOR_YELLOW};
							for (int i = 0; i < numberList.length(); i++) {
								linebpmh.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("sys"));
								linebpmh.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								Log.e("test",
										Conver.STIME
												+ "---"
												+ Conver.ETIME
												+ " --- "
												+ numberList
														.getJSONObject(i)
														.getString("createdate"));

								linebpml.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("dia"));
								linebpml.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								// The third series is systolic minus diastolic. For example, sys
								// "120" and dia "80" give 40.0.
								linebpmp.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("sys"))
										- Double.valueOf(numberList
												.getJSONObject(i).getString(
														"dia"));
								linebpmp.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								linebpmht.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("pul"));
								linebpmht.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
							}
							// The chart is cleared first so the new series replace, rather than
							// stack on, those of the previous refresh. SendDate is called only
							// after all four series are added.
							pvbpm.ClearDate();
							pvbpm.addDate(linebpmh);
							pvbpm.addDate(linebpml);
							pvbpm.addDate(linebpmp);
							pvbpm.addDate(linebpmht);
							pvbpm.SendDate();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				json = "action=dogetview&data={\"tablename\":\"bgm\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(3, json);

				break;
			case 3:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							SendMsg(jsonObject.get("data") + "", 3);
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							// All four glucose arrays get the full reply length. linebgm0,
							// linebgm1 and linebgm2 fill only the indices whose bgmclass is "0",
							// "9" or "7", so their other slots stay null, while linebgm3 receives
							// every reading.
							linebgm0.DataArr = new Double[numberList.length()];
							linebgm0.DateArr = new Date[numberList.length()];
							linebgm0.Color = PathViewByDate.COLOR_RED;
							linebgm1.DataArr = new Double[numberList.length()];
							linebgm1.DateArr = new Date[numberList.length()];
							linebgm1.Color = PathViewByDate.COLOR_BLUE;
							linebgm2.DataArr = new Double[numberList.length()];
							linebgm2.DateArr = new Date[numberList.length()];
							linebgm2.Color = PathViewByDate.COLOR_GREEN;
							linebgm3.DataArr = new Double[numberList.length()];
							linebgm3.DateArr = new Date[numberList.length()];
							linebgm3.Color = PathViewByDate.COLOR_RED;
							pvbgm.BeginDate = Conver.ConverToDate(Conver.STIME
									+ " 16:00:00 ");
							pvbgm.EndDate = Conver.ConverToDate(Conver.ETIME
									+ " 23:59:59 ");
							pvbgm.bgColorBox = new float[]{2.66f, 2.78f, 3.22f,
									4f};
							pvbgm.bgcolor = new int[]{
									PathViewByDate.BGCOLOR_RED,
									PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
									PathViewByDate.BGCOLOR_RED};

							for (int i = 0; i < numberList.length(); i++) {
								if (numberList.getJSONObject(i)
										.getString("bgmclass").equals("0")) {
									linebgm0.DataArr[i] = Double
											.valueOf(numberList
													.getJSONObject(i).getString(
															"glu"));
									linebgm0.DateArr[i] = Conver.ConverToDate(
											numberList.getJSONObject(i)
													.getString("createdate"),
											"yyyy-MM-dd HH:mm:ss");
								}
								if (numberList.getJSONObject(i)
										.getString("bgmclass").equals("9")) {
									linebgm1.DataArr[i] = Double
											.valueOf(numberList
													.getJSONObject(i).getString(
															"glu"));
									linebgm1.DateArr[i] = Conver.ConverToDate(
											numberList.getJSONObject(i)
													.getString("createdate"),
											"yyyy-MM-dd HH:mm:ss");
								}
								if (numberList.getJSONObject(i)
										.getString("bgmclass").equals("7")) {
									linebgm2.DataArr[i] = Double
											.valueOf(numberList
													.getJSONObject(i).getString(
															"glu"));
									linebgm2.DateArr[i] = Conver.ConverToDate(
											numberList.getJSONObject(i)
													.getString("createdate"),
											"yyyy-MM-dd HH:mm:ss");
								}
								linebgm3.DataArr[i] = Double.valueOf(numberList
										.getJSONObject(i).getString("glu"));
								linebgm3.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");

							}
							// After a reload the chart shows linebgm3, all readings, with the
							// bgmkf band layout set above, until a glucose button picks another
							// series.
							pvbgm.setDate(linebgm3);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The ECG query uses Conver.ETIME for both begintime and endtime, so only the last
				// day of the range is requested.
				json = "action=onedataecm&data={\"tablename\":\"ecm\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.ETIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(4, json);

				break;
			case 4:
				Log.e("testgetJSONObject0 ", "nodata");
				try {
					JSONObject jsonObject = new JSONObject(tData);

						if (jsonObject.getString("result").equals("success")) {
							if (jsonObject.get("data") != null
									&& !jsonObject.get("data").equals("")) {
								JSONArray numberList = jsonObject
										.getJSONArray("data");
								Log.e("testgetJSONObject0 ",
										numberList.toString());
								Log.e("testgetJSONObject0 ",
										numberList.toString());
								// Only the first record's ecg field is used. Quote characters are
								// stripped and the text is split on commas into samples, and a
								// non-numeric entry throws, leaving the previous strip in place.
								String[] ecgTexts = numberList.getJSONObject(0)
										.getString("ecg").replace("\"", "")
										.split(",");
								float[] ecgData = new float[ecgTexts.length];
								for (int i = 0; i < ecgTexts.length; i++) {
									ecgData[i] = Float.valueOf(ecgTexts[i]);

								}
								LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								sp_params.height = new Conver().Dp2Px(
										Activity_Index.this, 300);

								// The width scales with the sample count. The int cast covers only
								// the first factor, and height/8 is integer division. For example,
								// 2652 samples and a height of 900 px give (int)50.0 × 112 − 900 =
								// 4700 px.
								sp_params.width = (int) (ecgData.length / 265.2 * 5)
										* (sp_params.height / 8)
										- sp_params.height;
								chart.setLayoutParams(sp_params);

								chart.setData(ecgData);
								chart.invalidate();
							} else {
								Log.e("testgetJSONObject0 ", "nodata");

							}
						}

				} catch (Exception e) {
					e.printStackTrace();
				}


				json = "action=dogetview&data={\"tablename\":\"tem\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(5, json);
				break;
			case 5:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							SendMsg(jsonObject.get("data") + "", 5);
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							// One temperature series, drawn over five bands whose five thresholds
							// and five colours line up index by index.
							linetem.DataArr = new Double[numberList.length()];
							linetem.DateArr = new Date[numberList.length()];
							linetem.Color = PathViewByDate.COLOR_RED;
							pvtem.BeginDate = Conver.ConverToDate(Conver.STIME
									+ " 16:00:00 ");
							pvtem.EndDate = Conver.ConverToDate(Conver.ETIME
									+ " 23:59:59 ");

							// 返回底色及分界点
							pvtem.bgColorBox = new float[]{1.68f, 1.9679999f,
									2.16f, 2.96f, 5.0f};
							pvtem.bgcolor = new int[]{
									PathViewByDate.BGCOLOR_RED,
									PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
									PathViewByDate.BGCOLOR_YELLOW,
									PathViewByDate.BGCOLOR_RED};

							for (int i = 0; i < numberList.length(); i++) {
								linetem.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("temperature"));
								linetem.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");

							}
							pvtem.setDate(linetem);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				json = "action=dogetview&data={\"tablename\":\"bmi\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(7, json);

				break;
			case 7:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							SendMsg(jsonObject.get("data") + "", 7);
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							// Weight and BMI form two series over the same createdate axis. Weight
							// is added first, so it is drawn beneath BMI.
							linebmiweight.DataArr = new Double[numberList
									.length()];
							linebmiweight.DateArr = new Date[numberList
									.length()];
							linebmiweight.Color = PathViewByDate.COLOR_RED;
							linebmi.DataArr = new Double[numberList.length()];
							linebmi.DateArr = new Date[numberList.length()];
							linebmi.Color = PathViewByDate.COLOR_BLUE;
							pvbmi.BeginDate = Conver.ConverToDate(Conver.STIME
									+ " 16:00:00 ");
							pvbmi.EndDate = Conver.ConverToDate(Conver.ETIME
									+ " 23:59:59 ");

							// 返回底色及分界点
							pvbmi.bgColorBox = new float[]{3f};
							pvbmi.bgcolor = new int[]{Color.WHITE};
							for (int i = 0; i < numberList.length(); i++) {
								linebmi.DataArr[i] = Double.valueOf(numberList
										.getJSONObject(i).getString("bmi"));
								linebmi.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								linebmiweight.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("weight"));
								linebmiweight.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
							}
							pvbmi.ClearDate();
							pvbmi.addDate(linebmiweight);
							pvbmi.addDate(linebmi);
							pvbmi.SendDate();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				json = "action=dogetview&data={\"tablename\":\"bft\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(8, json);
				break;
			case 8:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							SendMsg(jsonObject.get("data") + "", 8);
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							// Four lipid series from chol, hdlc, trig and ldlc. The last uses the
							// platform Color.YELLOW instead of one of the PathViewByDate colour
							// constants.
							linebftCHOL.DataArr = new Double[numberList.length()];
							linebftCHOL.DateArr = new Date[numberList.length()];
							linebftCHOL.Color = PathViewByDate.COLOR_RED;
							linebftHDLCHOL.DataArr = new Double[numberList
									.length()];
							linebftHDLCHOL.DateArr = new Date[numberList.length()];
							linebftHDLCHOL.Color = PathViewByDate.COLOR_BLUE;
							linebftTRIG.DataArr = new Double[numberList
									.length()];
							linebftTRIG.DateArr = new Date[numberList.length()];
							linebftTRIG.Color = PathViewByDate.COLOR_GREEN;
							linebftCALCLDL.DataArr = new Double[numberList
									.length()];
							linebftCALCLDL.DateArr = new Date[numberList
									.length()];
							linebftCALCLDL.Color = Color.YELLOW;
							pvbft.BeginDate = Conver.ConverToDate(Conver.STIME
									+ " 16:00:00 ");
							pvbft.EndDate = Conver.ConverToDate(Conver.ETIME
									+ " 23:59:59 ");

							// 返回底色及分界点
							pvbft.bgColorBox = new float[]{3.4f, 5.48f, 6f};
							pvbft.bgcolor = new int[]{
									PathViewByDate.BGCOLOR_RED, Color.WHITE,
									PathViewByDate.BGCOLOR_YELLOW};

							for (int i = 0; i < numberList.length(); i++) {
								linebftCHOL.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("chol"));
								linebftCHOL.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								linebftHDLCHOL.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("hdlc"));
								linebftHDLCHOL.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								linebftTRIG.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("trig"));
								linebftTRIG.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								linebftCALCLDL.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("ldlc"));
								linebftCALCLDL.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
							}
							pvbft.ClearDate();
							pvbft.addDate(linebftCHOL);
							pvbft.addDate(linebftHDLCHOL);
							pvbft.addDate(linebftTRIG);
							pvbft.addDate(linebftCALCLDL);
							pvbft.SendDate();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				json = "action=dogetview&data={\"tablename\":\"bua\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(9, json);

				break;
			case 9:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							SendMsg(jsonObject.get("data") + "", 9);
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							// One uric-acid series over four threshold bands with four matching
							// colours.
							linebua.DataArr = new Double[numberList.length()];
							linebua.DateArr = new Date[numberList.length()];
							linebua.Color = PathViewByDate.COLOR_RED;
							pvbua.BeginDate = Conver.ConverToDate(Conver.STIME
									+ " 16:00:00 ");
							pvbua.EndDate = Conver.ConverToDate(Conver.ETIME
									+ " 23:59:59 ");
							// 返回底色及分界点
							pvbua.bgColorBox = new float[]{0.6f, 1.43f, 3.45f,
									5f};
							pvbua.bgcolor = new int[]{
									PathViewByDate.BGCOLOR_RED,
									PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
									PathViewByDate.BGCOLOR_YELLOW};

							for (int i = 0; i < numberList.length(); i++) {
								linebua.DataArr[i] = Double.valueOf(numberList
										.getJSONObject(i).getString("bua"));
								linebua.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
							}
							pvbua.setDate(linebua);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				json = "action=dogetview&data={\"tablename\":\"ura\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(10, json);

				break;
			case 10:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					// The urine table is laid out transposed: twelve rows, one per field plus a
					// date row, with one TextView column added per record. The table is emptied
					// before the result check, so a failed or empty reply leaves twelve empty
					// rows.
					tableLayoutura = (TableLayout) findViewById(R.id.tableLayoutura);
					TableRow tableRowLEU = new TableRow(this);
					TableRow tableRowNIT = new TableRow(this);
					TableRow tableRowUBG = new TableRow(this);
					TableRow tableRowPRO = new TableRow(this);
					TableRow tableRowBLD = new TableRow(this);
					TableRow tableRowKET = new TableRow(this);
					TableRow tableRowBIL = new TableRow(this);
					TableRow tableRowGLU = new TableRow(this);
					TableRow tableRowVC = new TableRow(this);
					TableRow tableRowPH = new TableRow(this);
					TableRow tableRowSG = new TableRow(this);
					TableRow tableRowDATE = new TableRow(this);
					tableLayoutura.removeAllViews();
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							for (int i = 0; i < numberList.length(); i++) {
								TextView textViewDLEU = new TextView(this);
								textViewDLEU.setText(strForUra(numberList
										.getJSONObject(i).getString("leu")));
								// A value other than the fullwidth minus sign is shown in red. The
								// ph and sg rows below never get this colouring.
								if (!numberList.getJSONObject(i)
										.getString("leu").equals("\uff0d"))
									textViewDLEU.setTextColor(Color.RED);
								tableRowLEU.addView(textViewDLEU);

								TextView textViewDNIT = new TextView(this);
								textViewDNIT.setText(strForUra(numberList
										.getJSONObject(i).getString("nit")));
								if (!numberList.getJSONObject(i)
										.getString("nit").equals("\uff0d"))
									textViewDNIT.setTextColor(Color.RED);
								tableRowNIT.addView(textViewDNIT);

								TextView textViewDUBG = new TextView(this);
								textViewDUBG.setText(strForUra(numberList
										.getJSONObject(i).getString("ubg")));
								if (!numberList.getJSONObject(i)
										.getString("ubg").equals("\uff0d"))
									textViewDUBG.setTextColor(Color.RED);
								tableRowUBG.addView(textViewDUBG);

								TextView textViewDPRO = new TextView(this);
								textViewDPRO.setText(strForUra(numberList
										.getJSONObject(i).getString("pro")));
								if (!numberList.getJSONObject(i)
										.getString("pro").equals("\uff0d"))
									textViewDPRO.setTextColor(Color.RED);
								tableRowPRO.addView(textViewDPRO);

								TextView textViewDBLD = new TextView(this);
								textViewDBLD.setText(strForUra(numberList
										.getJSONObject(i).getString("bld")));
								if (!numberList.getJSONObject(i)
										.getString("bld").equals("\uff0d"))
									textViewDBLD.setTextColor(Color.RED);
								tableRowBLD.addView(textViewDBLD);

								TextView textViewDKET = new TextView(this);
								textViewDKET.setText(strForUra(numberList
										.getJSONObject(i).getString("ket")));
								if (!numberList.getJSONObject(i)
										.getString("ket").equals("\uff0d"))
									textViewDKET.setTextColor(Color.RED);
								tableRowKET.addView(textViewDKET);

								TextView textViewDBIL = new TextView(this);
								textViewDBIL.setText(strForUra(numberList
										.getJSONObject(i).getString("bil")));
								if (!numberList.getJSONObject(i)
										.getString("bil").equals("\uff0d"))
									textViewDBIL.setTextColor(Color.RED);
								tableRowBIL.addView(textViewDBIL);

								TextView textViewDGLU = new TextView(this);
								textViewDGLU.setText(strForUra(numberList
										.getJSONObject(i).getString("glu")));
								if (!numberList.getJSONObject(i)
										.getString("glu").equals("\uff0d"))
									textViewDGLU.setTextColor(Color.RED);
								tableRowGLU.addView(textViewDGLU);

								TextView textViewDVC = new TextView(this);
								textViewDVC.setText(strForUra(numberList
										.getJSONObject(i).getString("vc")));
								if (!numberList.getJSONObject(i)
										.getString("vc").equals("\uff0d"))
									textViewDVC.setTextColor(Color.RED);
								tableRowVC.addView(textViewDVC);

								TextView textViewDPH = new TextView(this);
								textViewDPH.setText(strForUra(numberList
										.getJSONObject(i).getString("ph")));
								tableRowPH.addView(textViewDPH);

								TextView textViewDSG = new TextView(this);
								textViewDSG.setText(strForUra(numberList
										.getJSONObject(i).getString("sg")));
								tableRowSG.addView(textViewDSG);

								TextView textViewDDATE = new TextView(this);
								// substring(5, 10) of a yyyy-MM-dd HH:mm:ss timestamp keeps just
								// the MM-dd part as the column header.
								textViewDDATE.setText(numberList
										.getJSONObject(i)
										.getString("createdate")
										.substring(5, 10));
								tableRowDATE.addView(textViewDDATE);
							}
						}
					}
					tableLayoutura.addView(tableRowLEU);
					tableLayoutura.addView(tableRowNIT);
					tableLayoutura.addView(tableRowUBG);
					tableLayoutura.addView(tableRowPRO);
					tableLayoutura.addView(tableRowBLD);
					tableLayoutura.addView(tableRowKET);
					tableLayoutura.addView(tableRowBIL);
					tableLayoutura.addView(tableRowGLU);
					tableLayoutura.addView(tableRowVC);
					tableLayoutura.addView(tableRowPH);
					tableLayoutura.addView(tableRowSG);
					tableLayoutura.addView(tableRowDATE);

				} catch (Exception e) {
					e.printStackTrace();
				}
				json = "action=dogetview&data={\"tablename\":\"oxi\",\"type\":\""
						+ TIMES
						+ "\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"begintime\":\""
						+ Conver.STIME
						+ "\",\"endtime\":\""
						+ Conver.ETIME
						+ " 23:59:59\"}";
				HttpPost(11, json);

				break;
			case 11:
				try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.get("data") != null
								&& !jsonObject.get("data").equals("")) {
							// Last step of the relay: after the oxygen and pulse series are
							// plotted, no further request is posted.
							SendMsg(jsonObject.get("data") + "", 11);
							JSONArray numberList = jsonObject
									.getJSONArray("data");
							lineoxi.DataArr = new Double[numberList.length()];
							lineoxi.DateArr = new Date[numberList.length()];
							lineoxi.Color = PathViewByDate.COLOR_GREEN;
							lineoxihb.DataArr = new Double[numberList.length()];
							lineoxihb.DateArr = new Date[numberList.length()];
							lineoxihb.Color = PathViewByDate.COLOR_RED;
							pvoxi.BeginDate = Conver.ConverToDate(Conver.STIME
									+ " 16:00:00 ");
							pvoxi.EndDate = Conver.ConverToDate(Conver.ETIME
									+ " 23:59:59 ");
							// 返回底色及分界点
							pvoxi.bgColorBox = new float[]{2.0f, 2.16f, 3.2f,
									4f};
							pvoxi.bgcolor = new int[]{
									PathViewByDate.BGCOLOR_YELLOW, Color.WHITE,
									PathViewByDate.BGCOLOR_YELLOW,
									PathViewByDate.BGCOLOR_RED};

							for (int i = 0; i < numberList.length(); i++) {
								lineoxi.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("oxygen"));
								lineoxi.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");
								lineoxihb.DataArr[i] = Double
										.valueOf(numberList.getJSONObject(i)
												.getString("beat"));
								lineoxihb.DateArr[i] = Conver.ConverToDate(
										numberList.getJSONObject(i).getString(
												"createdate"),
										"yyyy-MM-dd HH:mm:ss");

							}
							pvoxi.ClearDate();
							pvoxi.addDate(lineoxi);
							pvoxi.addDate(lineoxihb);
							pvoxi.SendDate();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
		}

	}

	/**
	 * Turns a urine-strip symbol into display text. The fullwidth minus alone becomes the word for
	 * normal, fullwidth plus followed by fullwidth minus becomes the word for trace, and anything
	 * else is shown unchanged. Every result starts with a space to separate it from the previous
	 * column.
	 */
	protected String strForUra(String vstring) {
		String revar;
		if (vstring.equals("\uff0d"))
			revar = " 正常";
		else if (vstring.equals("\uff0b\uff0d"))
			revar = " 微量";
		else
			revar = " " + vstring;
		return revar;
	}

	/**
	 * Runs the version check off the UI thread and shows the outcome dialog on it. execute() is
	 * called afresh from each tap on the update button.
	 */
	class checkNewestVersionAsyncTask extends
			AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (postCheckNewestVersionCommand2Server()) {
					int vercode = Common
							.getVerCode(getApplicationContext());
					if (m_newVerCode > vercode)
						return true;
					else
						return false;
				} else
					return false;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so showing a dialog here is allowed.
			if (result == true)
				doNewVersionUpdate();
			else
				notNewVersionDlgShow();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Must run before the update flow. It creates m_mainHandler on the UI thread and a determinate
	 * horizontal progress dialog, and it fixes the download file name.
	 */
	private void initVariable() {
		m_mainHandler = new Handler();
		m_progressDlg = new ProgressDialog(Activity_Index.this);
		m_progressDlg
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDlg.setIndeterminate(false);
		m_appNameStr = "update.apk";
	}

	/**
	 * Posts action=checkNewestVersion and stores the advertised name, code and release notes. An
	 * empty JSON object counts as no update. On any exception the name is blanked, the code is set
	 * to -1 and false is returned.
	 */
	private Boolean postCheckNewestVersionCommand2Server() {
		StringBuilder builder = new StringBuilder();
		try {
			List<NameValuePair> vps = new ArrayList<NameValuePair>();
			vps.add(new BasicNameValuePair("action", "checkNewestVersion"));
			builder = Common.post_to_server(vps);
			JSONObject obj = new JSONObject(builder.toString());
			if (obj.length() > 0) {
				m_newVerName = obj.getString("android_name");
				m_newVerCode = obj.getLong("android_code");
				m_newcont = obj.getString("android_cont");
				return true;
			} else
				return false;
		} catch (Exception e) {
			m_newVerName = "";
			m_newVerCode = -1;
			Log.e("json错误", e.getMessage());
			return false;
		}
	}

	/**
	 * Shows the installed and advertised version names with the release notes. Choosing update
	 * titles the progress dialog and starts downFile, and declining just dismisses the dialog.
	 */
	private void doNewVersionUpdate() {
		Common.getVerCode(getApplicationContext());
		String verName = Common.getVerName(getApplicationContext());
		String str = "当前版本：" + verName + " 发现新版本：" + m_newVerName
				+ " ,是否更新？\n" + m_newcont;
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage(str)
				.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								m_progressDlg.setTitle("正在下载");
								m_progressDlg.setMessage("请稍候...");
								String strurl = "http://downloads.example/p/update.apk";
								downFile(strurl);
							}
						}).setNegativeButton("暂不更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												 int whichButton) {
								dialog.dismiss();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Confirms that the installed version is current. The check path also reaches this dialog
	 * whenever the check itself failed.
	 */
	private void notNewVersionDlgShow() {
		Common.getVerCode(this);
		String verName = Common.getVerName(this);
		String str = "当前版本:" + verName
				+ ", \n 已是最新版,无需更新!";
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage(str)
				// 设置内容
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								// 点击"确认"后的操作
								dialog.dismiss();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Shows the progress dialog, then downloads on a new thread so the network work stays off the
	 * UI thread. The body streams in 1024-byte chunks to the external storage file named
	 * m_appNameStr, overwriting any earlier copy. On success control passes to down(), and on
	 * protocol or IO errors to downFailed().
	 */
	private void downFile(final String url) {
		m_progressDlg.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					// The maximum is the Content-Length cast to int. When the server does not send
					// a length it is -1 and the loop below leaves the progress untouched.
					m_progressDlg.setMax((int) length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(
								Environment.getExternalStorageDirectory(),
								m_appNameStr);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							// count is the running byte total used as progress. For example, after
							// three full reads it is 3072 out of a maximum such as 3000000.
							count += ch;
							if (length > 0) {
								m_progressDlg.setProgress(count);
							}
						}
						is.close();
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}
			}
		}.start();
	}

	/**
	 * Posts to the main handler so the dialog is cancelled and the failure toast appears on the UI
	 * thread.
	 */
	private void downFailed() {
		m_mainHandler.post(new Runnable() {
			public void run() {
				m_progressDlg.cancel();
				Toast.makeText(Activity_Index.this, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Posts to the main handler so the dialog is cancelled and the install runs on the UI thread,
	 * after the file has been fully written and closed.
	 */
	private void down() {
		m_mainHandler.post(new Runnable() {
			public void run() {
				m_progressDlg.cancel();
				update();
			}
		});
	}

	void update() {
		// Reads the package metadata from the same external file that downFile wrote. A null
		// result means the file could not be parsed as a package.
		PackageInfo apk = getPackageManager().getPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(), m_appNameStr).getPath(), 0);
		if (apk == null || !getPackageName().equals(apk.packageName)) { // 只安装本应用的更新包，其签名再由系统安装器核对
			Toast.makeText(this, "更新包无效", Toast.LENGTH_SHORT).show();
			return;
		}
		// Hands the file to the system package installer as a file Uri with the package-archive
		// MIME type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), m_appNameStr)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
