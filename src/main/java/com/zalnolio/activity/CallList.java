/*
 * Runs a chat screen with the current friend, backed by HTTP posts to a message service. onCreate
 * loads the full history, and onResume starts a poll loop: getNewMsg posts a request, and its
 * tag-4 reply both renders new messages and schedules the next poll. onPause stops the loop
 * through IsRunning and the removed callbacks. Every response reaches uiNetReturnData, which
 * routes it by the numeric tag given to Post. Prefixed messages drive a video-call handshake
 * through shared UsersMod fields and a health-data consent dialog, and consent is answered by
 * sending another chat message.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadano.zk.Conver;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallList extends Activity  implements View.OnClickListener,NetCallBacks {
	
	private String TAG = Call.class.getName();
	public Button mSurfaceLocal,mSurfaceRemote;
	/**
	 * This activity is both the first argument and the NetCallBacks target, so every Post result
	 * is handled in uiNetReturnData.
	 */
	private Net MyNet=new Net(this,this);
	
	
	private final int LOCALVIDEOAUTOROTATION = 0;
	/**
	 * Sent as liveid in every createcall command this screen sends.
	 */
	public int mSelfUserid=0;
	
	
	private ListView mListView;
	private Button mBtnSend;
	private EditText mEditTextContent;
	private ImageView touxiang;
	private TextView name;
	/**
	 * Is false from onPause (or the back button) until onResume, and the tag-4 handler reschedules
	 * the poll only while it is true.
	 */
	private boolean IsRunning=true;
	private boolean IsPolling=false;//轮询请求在途
	/**
	 * Keeps at most one consent dialog open while repeated getdata commands arrive in successive
	 * polls.
	 */
	private boolean IsInDialog=false;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Backs the list view; a history load clears and refills it, and polls append to it.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	
	private Handler handler=new Handler();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.calllist);
			// The keyboard stays hidden until the user taps the input field.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
				 UsersMod.get_uName();
				 String _touxiang =UsersMod.get_uImgLocal();
				 
				 touxiang=(ImageView)this.findViewById(R.id.touxiang);
					if(_touxiang!=null){
						try{
					// A thumbnail is loaded only for paths longer than four characters, and any
					// load failure silently keeps the layout's default image.
					if(_touxiang.length()>4)
					{
						touxiang.setImageBitmap(Conver.getImageThumbnail(_touxiang,30,30));
						}}catch(Exception e){
					
					}
					}
				
				this.findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {     
		               @Override     
		               public void onClick(View arg0) {     
		            	   IsRunning=false;
		            		CallList.this.finish();    
		                 
		               }     
		           });   
		  
				// Clearing the peer's id lets the remote button send an invite, and makes the next
				// received createcall count as new.
				UsersMod.mRemoteUserid = 0;
				mSurfaceLocal = (Button)this.findViewById(R.id.SurfaceViewlocal);
				mSurfaceRemote = (Button)this.findViewById(R.id.surfaceViewremote);
				
				mListView    = (ListView) findViewById(R.id.listview);
				
				

				mSurfaceRemote.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                	   
                	  
                 	 UsersMod.mRemoteRoomid=2;
                 	
                        // Invites only while no peer id is known; the tag-3 reply is just logged.
                        if(UsersMod.mRemoteUserid==0){
                     	   MyNet.Post("/ser/msg/send.html", "action=domsg&data={\"send\":\""+UsersMod.get_uID()+"\",\"receive\":\""+UsersMod.mFrontFriendUserID+"\",\"content\":\""+"$zalnolio$"+"{'command':'createcall','liveid':"+mSelfUserid+",'roomid':"+UsersMod.mRemoteRoomid+"}"+"\"}", 3);
                        }
                   }
                 });
				mSurfaceLocal.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {

                  
				  Log.e("calltest","\"send\":\""+UsersMod.get_uID()+"\",\"receive\":\"0\",\"content\":\"调试"+UsersMod.get_uID()+"　（VID"+CallList.this.mSelfUserid+"）"+"已进入ROOM"+UsersMod.mRemoteRoomid+","+UsersMod.mFrontFriendUserID+"（VID"+UsersMod.mRemoteUserid+")"+"\"");
			          
		         }
		        });
				
				mBtnSend = (Button) findViewById(R.id.btn_send);
				mBtnSend.setOnClickListener(this);
				mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
				
				// Loads the whole conversation once; the tag -1 reply goes to DisplayMsg with
				// fromHistory true, which replaces the list contents.
				if(MyNet.Available() && UsersMod.get_uID() > 0){
					String json = "action=dogetmsg&data={\"send\":\""+UsersMod.mFrontFriendUserID+"\",\"receive\":\""+UsersMod.get_uID()+"\"}";
					MyNet.Post("/ser/msg/recevie.html", json, -1);
				}
	}


	public void endVideo() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		IsRunning=false;//在途的轮询回复不再续约
		// Drops a pending poll so nothing fires while paused; a request already in flight is
		// settled in the tag-4 branch.
		handler.removeCallbacks(getNewMsg);
	}
 @Override
	protected void onDestroy() {
		endVideo();
		super.onDestroy();
         
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_send:
			send();
			break;
		}
	}

	private void send() {
		String contString = mEditTextContent.getText().toString();
		send(contString);
	}
	public void SendUnLock(View view){
		
		// Sends the same consent command as the dialog's confirm button.
		send("$zalnolio$"+"{\"command\":\"senddata\"}");
	    
	}
	   private void send(String vMsg){
			// Empty input does nothing at all, not even clearing the field.
			if(vMsg.length() > 0)
			{
				if(MyNet.Available() && UsersMod.get_uID() > 0){
					try {
						// JSONObject.quote escapes quotes and control characters in the message,
						// and the whole JSON is URL-encoded; URLEncoder writes spaces as plus
						// signs and a literal plus as %2B, so the replace changes only spaces into
						// %20. Tag 2 triggers a history reload on reply.
						MyNet.Post("/ser/msg/send.html", "action=domsg&data="+URLEncoder.encode("{\"send\":\""+UsersMod.get_uID()+"\",\"receive\":\""+UsersMod.mFrontFriendUserID+"\",\"content\":"+JSONObject.quote(vMsg)+"}", "UTF-8").replace("+", "%20"), 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The field is cleared even when no post was made because the network was down or
				// no user is signed in.
				mEditTextContent.setText("");
				
				
				// On an empty list this selects position -1.
				mListView.setSelection(mListView.getCount() - 1);
			}
		
	 }
	
	/**
	 * Fields are not zero-padded, so 9 hours 5 minutes 7 seconds gives the time part 9:5:7.
	 */
	private String getDate() {
		Calendar c = Calendar.getInstance();

		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));
        String ss = String.valueOf(c.get(Calendar.SECOND));
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year+"-"+ month + "-" + day + " " + hour + ":" + mins+":"+ss);

		return sbBuffer.toString();
	}
	 
	 @Override
		protected void onResume() {
			super.onResume();
			IsRunning=true;
			// Waits five seconds before the first poll after resuming.
			if(!IsPolling){handler.postDelayed(getNewMsg, 5000);}//在途的回复会续约
		}
	    /**
	     * Sets IsPolling before posting so onResume cannot start a second loop; if the network is
	     * unavailable or nobody is signed in, nothing is posted and nothing reschedules, so
	     * polling resumes only at the next onResume.
	     */
	    Runnable getNewMsg = new Runnable() {
		    public void run() {
			
			    if(MyNet.Available() && UsersMod.get_uID() > 0){
				IsPolling=true;
				MyNet.Post("/ser/msg/recevie.html", "action=dogetmsg&data={\"send\":\""+UsersMod.mFrontFriendUserID+"\",\"receive\":\""+UsersMod.get_uID()+"\",\"state\":9}&datetime="+new Date().getTime(), 4);
					
			    }
		    }
    	};
		
		 @Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				
				// Only the first touch of a gesture is checked, so a drag that starts inside the
				// field keeps the keyboard open.
				if(ev.getAction() ==MotionEvent.ACTION_DOWN){
					View v=getCurrentFocus();
					
					if(isHideInput(v, ev)){
						HideSoftInput(v.getWindowToken());
					}
				}
				return super.dispatchTouchEvent(ev);
			}
		 
		 /**
		  * Returns true only when an EditText has focus and the touch falls outside its window
		  * bounds; the comparisons are strict, so with left 10 and width 100 only x from just
		  * above 10 to just below 110 counts as inside.
		  */
		 private boolean isHideInput(View v,MotionEvent ev){
				if(v!=null &&(v instanceof EditText)){
					int[] l={0,0};
					v.getLocationInWindow(l);
					int left=l[0];
					int top=l[1];
					int bottom=top+v.getHeight();
					int right=left+ v.getWidth();
					if( ev.getX()> left && ev.getX()< right&& ev.getY()> top && ev.getY()< bottom){
						return false;
					}else{
						return true;
					}
				}
				return false;
			}
		 
		 private void HideSoftInput(IBinder token){
			 // A null token means there is no window to hide the keyboard from.
			 if(token!=null){
				 InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				 im.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);  
			 }
		 }

		@Override
		public void uiNetReturnData(String tUrl, String tData,int tSign) {	
			switch (tSign) {
			case -1:
				// Full history reply, rendered by replacing the list.
				DisplayMsg(tData,true);
					break;
			case 1:
				   try {
					     JSONObject jsonObject = new JSONObject(tData);
				         if(jsonObject.getString("result").equals("success"))
				         {
				        	 if(jsonObject.getString("data")!=null && !jsonObject.getString("data").equals("")){
				        	 JSONArray numberList =jsonObject.getJSONArray("data");
				        	
				        	 if(numberList !=null && !numberList.equals("")){
				        	
				        	 ChatMsgEntity entity = new ChatMsgEntity();
					       	  entity.setDate(numberList.getJSONObject(0).getString("sendtime"));
					       	 
					       	  entity.setName(UsersMod.mFrontFriendUserName);
					       	  entity.setMsgType(false);
					       	  entity.setText(numberList.getJSONObject(0).getString("content"));
					       	  mDataArrays.add(entity);
					       	mAdapter.notifyDataSetChanged();
				        	 }
				        	 }
				        	 


					           }else{
				        	 ChatMsgEntity entity = new ChatMsgEntity();
					       	  entity.setDate(getDate());
					       	 
					       	  entity.setName(UsersMod.get_uName());
					       	  entity.setMsgType(false);
					       	  entity.setText("发送失败");
					       	  mDataArrays.add(entity);
					       	mAdapter.notifyDataSetChanged();
				        	 
				         }

			       } catch (JSONException e) {
			    	   e.printStackTrace();
			       }
				break;
			case 2:
				// After a send, the whole history is reloaded so the sent message appears; the
				// send reply's own content is not inspected.
				if(MyNet.Available() && UsersMod.get_uID() > 0){
					String json = "action=dogetmsg&data={\"send\":\""+UsersMod.mFrontFriendUserID+"\",\"receive\":\""+UsersMod.get_uID()+"\"}";
					MyNet.Post("/ser/msg/recevie.html", json, -1);
				}
				break;
			case 3:
				Log.e(TAG,"视频命令发送成功");
				break;
			case 4:
				// Clearing IsPolling first lets onResume restart the loop if this reply arrives
				// while paused.
				IsPolling=false;
				DisplayMsg(tData,false);
					// Polls every 1.5 seconds after each reply, so at most one poll request is
					// pending at a time.
					if(IsRunning){handler.postDelayed(getNewMsg, 1500);}
				break;
			default:
				
				break;
			}	
		}

		/**
		 * Parses a {result, data} reply and renders only when result is success and data is a
		 * non-empty array; any parse error, including data that is not an array, is caught and
		 * leaves the list unchanged.
		 */
		private void DisplayMsg(String tData,boolean fromHistory) {
			try{
				 JSONObject jsonObject = new JSONObject(tData);
		         if(jsonObject.getString("result").equals("success"))
		         {
		        	 if(jsonObject.getString("data")!=null && !jsonObject.getString("data").equals("")){
		        	 JSONArray numberList =jsonObject.getJSONArray("data");
                         if(numberList !=null && numberList.length()>0){
		        	    int COUNT = numberList.length();
		       	  
		       	  String[] msgArray = new String[COUNT];
		       	  String[] dataArray = new String[COUNT];
		       	  String[] nameArray = new String[COUNT];
		       	  if(fromHistory){
		       		  // Cleared only once a non-empty history arrives, so an empty history keeps
		       		  // the current entries.
		       		  mDataArrays.clear();;
		       	  }
		       	  for (int i = 0; i < numberList.length(); ++i) { 
		       		  
		       		  // Poll results run every prefixed command; in history only the first entry
		       		  // is run, and only if it is exactly the getdata command, so old call invites
		       		  // are not replayed.
		       		  if((numberList.getJSONObject(i).getString("content").contains("$zalnolio$")) && (!fromHistory || fromHistory && i==0 &&   numberList.getJSONObject(i).getString("content").equals("$zalnolio${\"command\":\"getdata\"}") )){
		       				  Cmd(numberList.getJSONObject(i).getString("content"),numberList.getJSONObject(i).getString("state"));
		  			  }
		       		  // The two data commands get fixed display text, while other prefixed content
		       		  // such as createcall is shown as received.
		       		  if(numberList.getJSONObject(i).getString("content").equals("$zalnolio${\"command\":\"getdata\"}")){
		       			  msgArray[i] = "医生申请健康数据24小时查看权限。";
		       		  }else 
		       			 if(numberList.getJSONObject(i).getString("content").equals("$zalnolio${\"command\":\"senddata\"}")){
		       				msgArray[i] = "授权医生查看健康数据。";
		       			 }else{
		       				msgArray[i] = numberList.getJSONObject(i).getString("content");
		       				         }
		       		  dataArray[i] = numberList.getJSONObject(i).getString("sendtime"); 
		       		  // Sender ids are compared as strings to pick which display name the entry
		       		  // gets.
		       		  if(numberList.getJSONObject(i).getString("send").equals(UsersMod.get_uID().toString())){
		       			 nameArray[i] = UsersMod.get_uName();  
		       		  }else{
		       			 nameArray[i] = UsersMod.mFrontFriendUserName; 
		       		  }      
		       	  }
		       	
		       	  for (int i = 0; i < COUNT; ++i) {
		       	   
		       	   // Entries with empty content are not shown.
		       	   if(msgArray[i].length() > 0)
		       	   {
		       	   ChatMsgEntity entity = new ChatMsgEntity();
		       	        entity.setDate(dataArray[i]);
		       	  if(nameArray[i] == UsersMod.get_uName()){
		       		  entity.setName(nameArray[i]);
		       		  entity.setMsgType(false);
		       	  }
		       	  else{
		       		  entity.setName(nameArray[i]);
		       		  entity.setMsgType(true);
		       	  }
		       	  entity.setText(msgArray[i]);
		       	  if(fromHistory){
		       		 // History entries are each inserted at the front, so the reply order is
		       		 // reversed: items a, b, c appear as c, b, a.
		       		 mDataArrays.add(0,entity);
		       	  }else{
		       		 mDataArrays.add(entity);
		       	  }
		       	   }
		       	  }

		       	  // A new adapter is built over the same list each time data is rendered.
		       	  mAdapter = new ChatMsgViewAdapter(this,mDataArrays);
		       	  mListView.setAdapter(mAdapter);
		       	  
		       	  }}
		        	 }
		         

		}catch (Exception e) {
			e.printStackTrace();
		}
		}
		
		// Handles control commands sent as chat messages with the $zalnolio$ prefix
		private void Cmd(String string,String state) {
			Log.e("CallTest","收到cmd:"+string);
			// Removes the prefix anywhere in the text, then parses the rest as a JSON command.
			String cmdcode=string.replace("$zalnolio$", "");
			Log.e("CallTest","收到cmd:"+string);
			try {
				      JSONObject cmdjsonObject = new JSONObject(cmdcode);
				      if(cmdjsonObject.getString("command").equals("createcall")){
				    	  // Only a new peer id is stored and answered with this side's own
				    	  // createcall, so a repeated invite for the same peer triggers no further
				    	  // reply; a roomid of 0 or less keeps the current room.
				    	  if(UsersMod.mRemoteUserid!=cmdjsonObject.getInt("liveid"))
						{
				    		  UsersMod.mRemoteUserid=cmdjsonObject.getInt("liveid");
				    		  if(cmdjsonObject.getInt("roomid")>0){UsersMod.mRemoteRoomid=cmdjsonObject.getInt("roomid");}
				    		  MyNet.Post("/ser/msg/send.html", "action=domsg&data={\"send\":\""+UsersMod.get_uID()+"\",\"receive\":\""+UsersMod.mFrontFriendUserID+"\",\"content\":\""+"$zalnolio$"+"{'command':'createcall','liveid':"+mSelfUserid+",'roomid':"+UsersMod.mRemoteRoomid+"}"+"\"}", 3);
						}
				    	  
	                      // Opens the video screen whenever a peer id is known, including on
	                      // repeated invites.
	                      if(UsersMod.mRemoteUserid!=0){
	                          Intent intent = new Intent();
	                          intent.setClass(this,VideoActivity.class);
	                          // CLEAR_TOP reuses an existing VideoActivity in the task instead of
	                          // stacking another one.
	                          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                          startActivity(intent);
	                      }
				      }else if(cmdjsonObject.getString("command").equals("getdata")){
				    	  // Both buttons answer the doctor with a chat message and reset
				    	  // IsInDialog; a dialog dismissed without a button leaves the flag set.
				    	  if(!IsInDialog){
				    		  IsInDialog=true;
				    		  new AlertDialog.Builder(this).setTitle("系统提示").setMessage("医生申请查看健康数据，点击确定同意授权！")
				      			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				      				public void onClick(DialogInterface dialog, int which) {
				      					send("$zalnolio$"+"{\"command\":\"senddata\"}");
				      					IsInDialog=false;
				      				}
				      			}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
				      				public void onClick(DialogInterface dialog, int which) {
				      					send("未同意数据授权。");
				      					IsInDialog=false;
				      				}
				      			}).show();
				    	  }
					  }
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
}
