/*
 * Shows a four-tab screen where each tab fills one ListView from a server query: hospitals, two
 * doctor lists that differ only in the hospitalid sent, and a records list with unread counts.
 * Each tab button posts a request through the shared Net object with a sign from 0 to 3, makes its
 * own ListView the only visible one, and gives itself the witbtn background while the other
 * buttons get greenbtn. uiNetReturnData switches on that sign and parses the JSON reply into the
 * matching list of row maps. A show method then binds a fresh MyListAdapter and a click handler to
 * that ListView. Row clicks pass the row's id and title to the next screen, either as Intent
 * extras or through static UsersMod fields, and the records query is also posted on every resume.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_hospital extends Activity implements NetCallBacks{
	private String TAG = Activity_hospital.class.getName();
	/**
	 * Created in the field initializer with this as both arguments, so the activity is also the
	 * NetCallBacks receiver whose uiNetReturnData handles the replies by sign.
	 */
	private Net MyNet=new Net(this,this);
	private Button Call_tagbutton1,Call_tagbutton2,Call_tagbutton3,Call_tagbutton4;
	/**
	 * Rows for the hospital ListView. Each list below belongs to one ListView: lidoctorlistItem2
	 * to lidoctor1, lidoctorlistItem3 to lidoctor2 and lidoctorlistItem4 to lidoctor3. Every row
	 * map must carry the ItemImage, ItemTitle, ItemText, userid and msgcount keys that getView
	 * reads.
	 */
	private ArrayList<HashMap<String, Object>> hospiatllistItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Created lazily by the first row that has a long enough image URL, then shared by every
	 * adapter on this screen.
	 */
	ImageDownloader mDownloader;
	private ListView hospital,lidoctor1,lidoctor2,lidoctor3;
	private ArrayList<HashMap<String, Object>> lidoctorlistItem2 = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> lidoctorlistItem3 = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> lidoctorlistItem4 = new ArrayList<HashMap<String, Object>>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital);
		Nav.SetTitle(this,"");
		hospital = (ListView)findViewById(R.id.hospital);
		lidoctor1 = (ListView)findViewById(R.id.lidoctor1);
		lidoctor2 = (ListView)findViewById(R.id.lidoctor2);
		lidoctor3 = (ListView)findViewById(R.id.lidoctor3);
		
		Call_tagbutton1= (Button)findViewById(R.id.Call_tagbutton1);//就诊医院
		Call_tagbutton2= (Button)findViewById(R.id.Call_tagbutton2);//在线咨询
		Call_tagbutton3= (Button)findViewById(R.id.Call_tagbutton3);//私人医生
		Call_tagbutton4= (Button)findViewById(R.id.Call_tagbutton4);//就诊记录
		
				Call_tagbutton1.setOnClickListener(new View.OnClickListener() {
				//就诊医院点击事件
				public void onClick(View view) {  
				// The hospital query has no login check. With a user id of 25 the body is
				// data={"tablename": "hospital","userid": 25,"page":0}, with the id written as a
				// bare JSON number. Without a network nothing is posted, but the tab still
				// switches and shows whatever the list last held.
				if (MyNet.Available()){//是否有网络
				
				    String data="data={\"tablename\": \"hospital\",\"userid\": "+UsersMod.get_uID()+",\"page\":0}";
					// The last argument is the sign that selects the matching case in
					// uiNetReturnData.
					MyNet.Post("/ser/exam/$query.html", data,0);//0诊所
				}
				hospital.setVisibility((View.VISIBLE));
				lidoctor1.setVisibility((View.GONE));
				lidoctor2.setVisibility((View.GONE));
				lidoctor3.setVisibility((View.GONE));
				Call_tagbutton1.setBackgroundResource(R.drawable.witbtn);
				Call_tagbutton2.setBackgroundResource(R.drawable.greenbtn);
				Call_tagbutton3.setBackgroundResource(R.drawable.greenbtn);
				Call_tagbutton4.setBackgroundResource(R.drawable.greenbtn);
				}  
				});	
				Call_tagbutton2.setOnClickListener(new View.OnClickListener() {
					//在线咨询点击事件
					public void onClick(View view) { 
					if (MyNet.Available()){//是否有网络
					if(UsersMod.get_uID()>0){//是否登陆
						// This request and the one in the next tab differ only in hospitalid (0
						// here, 1 there) and in the sign (1 here, 2 there), so their replies fill
						// different lists. Both need a network and a user id above zero.
						MyNet.Post("/ser/user/doctorOnline.html", "pageIndex=1&data={\"hospitalid\":0}",1);//医生在线
						}
					}
					
					hospital.setVisibility((View.GONE));
					lidoctor1.setVisibility((View.VISIBLE));
					lidoctor2.setVisibility((View.GONE));
					lidoctor3.setVisibility((View.GONE));
					Call_tagbutton1.setBackgroundResource(R.drawable.greenbtn);
					Call_tagbutton2.setBackgroundResource(R.drawable.witbtn);
					Call_tagbutton3.setBackgroundResource(R.drawable.greenbtn);
					Call_tagbutton4.setBackgroundResource(R.drawable.greenbtn);
					}
					});
				Call_tagbutton3.setOnClickListener(new View.OnClickListener() {
					//私人医生点击事件
					public void onClick(View view) { 
					if (MyNet.Available()){//是否有网络
					if(UsersMod.get_uID()>0){//是否登陆
						MyNet.Post("/ser/user/doctorOnline.html", "pageIndex=1&data={\"hospitalid\":1}",2);//医生在线
						}
					}
					hospital.setVisibility((View.GONE));
					lidoctor1.setVisibility((View.GONE));
					lidoctor2.setVisibility((View.VISIBLE));
					lidoctor3.setVisibility((View.GONE));
					Call_tagbutton1.setBackgroundResource(R.drawable.greenbtn);
					Call_tagbutton2.setBackgroundResource(R.drawable.greenbtn);
					Call_tagbutton3.setBackgroundResource(R.drawable.witbtn);
					Call_tagbutton4.setBackgroundResource(R.drawable.greenbtn);
					}
				});
				Call_tagbutton4.setOnClickListener(new View.OnClickListener() {
					//就诊记录点击事件
					public void onClick(View view) { 
					if (MyNet.Available()){//是否有网络
					if(UsersMod.get_uID()>0){//是否登陆
						// Same body as the request in onResume, so tapping this tab refetches the
						// records list that was already loaded on resume.
						MyNet.Post("/ser/exam/$query.html", "type=msghistory&data={\"tablename\":\"userrelation\",\"userid\":"+UsersMod.get_uID()+"}",3);//聊天记录
					}
					}
					hospital.setVisibility((View.GONE));
					lidoctor1.setVisibility((View.GONE));
					lidoctor2.setVisibility((View.GONE));
					lidoctor3.setVisibility((View.VISIBLE));
					Call_tagbutton1.setBackgroundResource(R.drawable.greenbtn);
					Call_tagbutton2.setBackgroundResource(R.drawable.greenbtn);
					Call_tagbutton3.setBackgroundResource(R.drawable.greenbtn);
					Call_tagbutton4.setBackgroundResource(R.drawable.witbtn);
					}
				});
		//软键盘隐藏
		this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The fanhui view closes this screen with finish() and sets no result.
		findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
						//返回
						finish();
					}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start as well as on each return to this screen, so the records list and
		// its unread counts are fetched again each time, for example after coming back from
		// CallList.
		if (MyNet.Available()){//是否有网络
			if(UsersMod.get_uID()>0){//是否登陆
				MyNet.Post("/ser/exam/$query.html", "type=msghistory&data={\"tablename\":\"userrelation\",\"userid\":"+UsersMod.get_uID()+"}",3);//聊天记录
			}
			}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		}
	
	/**
	 * Called after each successful hospital reply. It builds a new adapter over hospiatllistItem
	 * itself rather than a copy, and it replaces the previous click listener.
	 */
	private void showhospitalinfo() {//绑定就诊医院列表

		// 生成适配器的Item和动态数组对应的元素
		MyListAdapter listItemAdapter = new MyListAdapter(
				Activity_hospital.this, hospiatllistItem);
		hospital.setAdapter(listItemAdapter);
		
		hospital.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e(TAG, "lidoctor onItemClick");
				// Reads the id and name back from the row's own TextViews, which getView filled
				// from the userid and ItemTitle keys. For hospital rows, userid holds the
				// hospital's id.
				TextView hospid = (TextView) view.findViewById(R.id.userid);
				TextView hospidname = (TextView) view.findViewById(R.id.ItemTitle);
				Log.e(TAG, "lidoctor onItemClick" + UsersMod.mFrontFriendUserID);
				Intent i = new Intent(Activity_hospital.this,Call.class);
				// Both extras are the TextViews' CharSequence values, not Strings or ints.
				i.putExtra("hospid",hospid.getText());
				i.putExtra("hospidname", hospidname.getText());
				startActivity(i);
			}
		});		
	}
	
	private void showinfo() {// 绑定医生在线

		// 生成适配器的Item和动态数组对应的元素
		MyListAdapter listItemAdapter = new MyListAdapter(
				Activity_hospital.this, lidoctorlistItem2);
		lidoctor1.setAdapter(listItemAdapter);
		lidoctor1.findViewById(R.id.imageViewVideo);
		
		lidoctor1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e(TAG, "lidoctor onItemClick");
				TextView mtvuserid = (TextView) view.findViewById(R.id.userid);
				TextView mtvuname = (TextView) view
						.findViewById(R.id.ItemTitle);
				TextView view2 = (TextView) view.findViewById(R.id.vedioid);
				TextView view1 = (TextView) view.findViewById(R.id.roomid);
				// The id text comes from getInt in the reply, so it parses as a number. Both
				// UsersMod fields are set before startActivity, so they hold this row's doctor
				// when doctorinfo starts.
				UsersMod.mFrontFriendUserID = Integer
						.valueOf(mtvuserid.getText()
								.toString());
				UsersMod.mFrontFriendUserName = mtvuname.getText()
						.toString();
				Log.e(TAG, "lidoctor onItemClick" + UsersMod.mFrontFriendUserID);
				Intent intent = new Intent(Activity_hospital.this,doctorinfo.class);
				startActivity(intent);
			}
		});
	}
	
	private void showinfo2() {// 绑定私人医生
		// 生成适配器的Item和动态数组对应的元素
		MyListAdapter listItemAdapter = new MyListAdapter(
				Activity_hospital.this, lidoctorlistItem3);
		lidoctor2.setAdapter(listItemAdapter);
		lidoctor2.findViewById(R.id.imageViewVideo);
		lidoctor2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView mtvuserid = (TextView) view.findViewById(R.id.userid);
				TextView mtvuname = (TextView) view
						.findViewById(R.id.ItemTitle);
				TextView view2 = (TextView) view.findViewById(R.id.vedioid);
				TextView view1 = (TextView) view.findViewById(R.id.roomid);
				// Same handover as in the online list: static fields rather than Intent extras
				// carry the chosen doctor's id and name.
				UsersMod.mFrontFriendUserID = Integer
						.valueOf(mtvuserid.getText()
								.toString());
				UsersMod.mFrontFriendUserName = mtvuname.getText()
						.toString();
				Intent intent = new Intent(Activity_hospital.this,
						doctorinfo.class);
				startActivity(intent);
			}
		});
	}
	
	private void showinfo3() {//绑定就诊记录
		// 生成适配器的Item和动态数组对应的元素
		MyListAdapter listItemAdapter = new MyListAdapter(
				Activity_hospital.this, lidoctorlistItem4);
		lidoctor3.setAdapter(listItemAdapter);
		lidoctor3.findViewById(R.id.imageViewVideo);
		
		lidoctor3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView mtvuserid = (TextView) view.findViewById(R.id.userid);
				TextView mtvuname = (TextView) view
						.findViewById(R.id.ItemTitle);
				TextView view2 = (TextView) view.findViewById(R.id.vedioid);
				TextView view1 = (TextView) view.findViewById(R.id.roomid);
				
				// Records rows store friendid under the userid key, so the friend chosen here is
				// what UsersMod holds when CallList starts.
				UsersMod.mFrontFriendUserID = Integer
						.valueOf(mtvuserid.getText()
								.toString());
				UsersMod.mFrontFriendUserName = mtvuname.getText()
						.toString();
				Intent intent = new Intent(Activity_hospital.this,
						CallList.class);
				// With CLEAR_TOP, if a CallList is already in the task, the activities above it
				// are finished instead of another copy being stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Used by all four lists. It keeps the list passed in by reference, so it reflects whatever
	 * uiNetReturnData later puts into that same list, though each reply still binds a new adapter.
	 */
	private class MyListAdapter extends BaseAdapter {
		/**
		 * Reassigned on every getView call, so it only points at the row being bound at that
		 * moment.
		 */
		private ViewHolder mHolder;// 定义ViewHolder内部类
		private ArrayList<HashMap<String, Object>> mylistItem = new ArrayList<HashMap<String, Object>>();

		public MyListAdapter(Activity_hospital call,
				ArrayList<HashMap<String, Object>> mylidoctorlistItem) {
			mylistItem = mylidoctorlistItem;
		}

		public int getCount() {
			return mylistItem.size();
		}

		public Object getItem(int position) {
			return mylistItem.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the id. The click handlers read their ids from the row's
			// views instead.
			return position;
		}

		public View getView(int position, View convertView, final ViewGroup parent) {

			// A null convertView means there is no recycled row, so the doctor layout is inflated,
			// its views are looked up once, and the holder is stored as the view's tag. Recycled
			// rows reuse that holder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.doctor, null);
				mHolder = new ViewHolder();

				mHolder.ItemImage = (ImageView) convertView
						.findViewById(R.id.imageViewpro);
				mHolder.ItemTitle = (TextView) convertView
						.findViewById(R.id.ItemTitle);
				mHolder.ItemText = (TextView) convertView
						.findViewById(R.id.ItemText);
				mHolder.vedioid = (TextView) convertView
						.findViewById(R.id.vedioid);
				mHolder.roomid = (TextView) convertView
						.findViewById(R.id.roomid);
				mHolder.userid = (TextView) convertView
						.findViewById(R.id.userid);
				mHolder.msgcount = (TextView) convertView
						.findViewById(R.id.msgcount);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map = mylistItem.get(position);
			// A missing key makes get return null, and toString then throws, so every map must
			// include all five keys.
			String url = map.get("ItemImage").toString();
			mHolder.ItemTitle.setText(map.get("ItemTitle").toString());
			mHolder.ItemText.setText(map.get("ItemText").toString());
			mHolder.userid.setText(map.get("userid").toString());
			// The count is compared as text. An Integer 0 from the records reply also prints as
			// "0", so a zero count hides the badge (a recycled row may have shown one).
			if(!(map.get("msgcount").toString().equals("0"))){
				mHolder.msgcount.setText(map.get("msgcount").toString());
				mHolder.msgcount.setVisibility(View.VISIBLE);
			}else mHolder.msgcount.setVisibility(View.GONE);
			// Tagging the ImageView with its URL lets the download callback find the row that
			// still shows that URL. The placeholder icon is set first so a recycled row never
			// keeps the previous row's picture while the new one loads.
			mHolder.ItemImage.setTag(url);
			mHolder.ItemImage.setImageResource(R.drawable.ic_launcher);
			// Only URLs longer than ten characters start a download. A 10-character value keeps
			// the placeholder, while an 11-character one goes to the downloader with the /headimg
			// argument.
			if (url.length() > 10) {
				if (mDownloader == null)
					mDownloader = new ImageDownloader();
				mDownloader.imageDownload(url, mHolder.ItemImage, "/headimg",
						Activity_hospital.this, new OnImageDownload() {

							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String c_url, ImageView mimageView) {
								// 按 URL 标签查找仍显示该图片的行
								ImageView mShowView = (ImageView) parent
										.findViewWithTag(c_url);
								if (mShowView != null) {
									mShowView.setImageBitmap(bitmap);
									// Clearing the tag after setting the bitmap means a later
									// callback for the same URL will not find this view again.
									mShowView.setTag("");
								}
							}
						});
			}
			return convertView;
		}

		// view复用
		private class ViewHolder {
			ImageView ItemImage;
			TextView ItemTitle;
			TextView ItemText;
			TextView vedioid;
			TextView roomid;
			TextView userid;
			TextView msgcount;

		}

	}
	
	/**
	 * Each case follows the same steps: parse the reply, require result to equal success, clear
	 * the target list, add one map per array element, then call the show method that binds that
	 * list. A JSONException from a missing key or unparsable text is caught and printed. If it is
	 * thrown inside the loop, the list has already been cleared and partly refilled, and the show
	 * method is not called.
	 */
	public void uiNetReturnData(String tUrl, String tData, int tSign) { 
	    switch (tSign) {  
		    case 0:  
		    	try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.getString("data") != null
								&& !jsonObject.getString("data").equals("")) {
							JSONArray numberList = jsonObject.getJSONArray("data");
							if (numberList != null && !numberList.equals("")) {
								hospiatllistItem.clear();
								for (int i = 0; i < numberList.length(); i++) {
									// 生成动态数组，并且转载数据
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("ItemImage", numberList.getJSONObject(i).getString("img"));
									map.put("ItemTitle", numberList.getJSONObject(i).getString("name"));
									map.put("ItemText", numberList.getJSONObject(i).getString("keywords"));
									map.put("userid",numberList.getJSONObject(i).getInt("id"));
									// Hospital rows have no live or room ids, so constant "0"
									// strings fill those keys. The "0" msgcount keeps the badge
									// hidden for every hospital row.
									map.put("vedioid", "0");
									map.put("roomid","0");
									map.put("msgcount","0");
									hospiatllistItem.add(map);
								}
								showhospitalinfo();

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	break;     		    
		    case 1:   	
		    	try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.getString("data") != null
								&& !jsonObject.getString("data").equals("")) {
							JSONArray numberList = jsonObject.getJSONArray("data");
							if (numberList != null && !numberList.equals("")) {
								lidoctorlistItem2.clear();
								for (int i = 0; i < numberList.length(); i++) {
									// 生成动态数组，并且转载数据
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("ItemImage", numberList.getJSONObject(i).getString("photo"));
									map.put("ItemTitle", numberList.getJSONObject(i).getString("name"));
									map.put("ItemText", numberList.getJSONObject(i).getString("title"));
									// User ids, live ids and room ids are stored as Integers.
									// getView and the click handlers use only their text.
									map.put("userid",numberList.getJSONObject(i).getInt("userid"));
									map.put("vedioid", numberList.getJSONObject(i).getInt("liveid"));
									map.put("roomid",numberList.getJSONObject(i).getInt("roomid"));
									map.put("msgcount","0");
									lidoctorlistItem2.add(map);
								}
								showinfo();

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	break;	
		    case 2:  
		    	try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.getString("data") != null
								&& !jsonObject.getString("data").equals("")) {
							JSONArray numberList = jsonObject.getJSONArray("data");
							if (numberList != null && !numberList.equals("")) {
								lidoctorlistItem3.clear();
								for (int i = 0; i < numberList.length(); i++) {
									// 生成动态数组，并且转载数据
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("ItemImage", numberList.getJSONObject(i).getString("photo"));
									map.put("ItemTitle", numberList.getJSONObject(i).getString("name"));
									map.put("ItemText", numberList.getJSONObject(i).getString("title"));
									map.put("userid",numberList.getJSONObject(i).getInt("userid"));
									map.put("vedioid", numberList.getJSONObject(i).getInt("liveid"));
									map.put("roomid",numberList.getJSONObject(i).getInt("roomid"));
									map.put("msgcount","0");
									lidoctorlistItem3.add(map);
								}
								showinfo2();

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}     		    
		        break;  
		    case 3:  
		    	try {
					JSONObject jsonObject = new JSONObject(tData);
					if (jsonObject.getString("result").equals("success")) {
						if (jsonObject.getString("data") != null
								&& !jsonObject.getString("data").equals("")) {
							JSONArray numberList = jsonObject.getJSONArray("data");
							if (numberList != null && !numberList.equals("")) {
								lidoctorlistItem4.clear();
								for (int i = 0; i < numberList.length(); i++) {
									// 生成动态数组，并且转载数据
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("ItemImage", numberList.getJSONObject(i).getString("photo"));
									// Records rows take title and note where doctor rows take name
									// and title, use friendid as the row id, and carry the
									// server's unread count instead of a constant.
									map.put("ItemTitle", numberList.getJSONObject(i).getString("title"));
									map.put("ItemText", numberList.getJSONObject(i).getString("note"));
									map.put("userid",numberList.getJSONObject(i).getInt("friendid"));
									map.put("msgcount",numberList.getJSONObject(i).getInt("msgcount"));
									lidoctorlistItem4.add(map);
								}
								showinfo3();

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}     		    
		        break;  
		    // Signs other than 0 to 3 leave every list unchanged.
		    default:  
		        break;  
	    }  
	    
	} 
}
