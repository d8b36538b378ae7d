/*
 * Shows the signed-in user's blood-oxygen and pulse-rate records from the last seven days as a
 * list. onCreate wires the back button and, when the network is available, calls getpvinfo, which
 * posts a query through MyNet tagged with sign 0. The reply arrives in uiNetReturnData, which
 * closes the loading dialog, turns each element of the "data" array into a row map and hands the
 * rows to MyAdapter on the listdata view.
 */
package com.zalnolio.device.history;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quadano.zk.Conver;
import com.quadano.zk.MyAdapter;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jc_oxi_history extends Activity implements NetCallBacks{
    /**
     * The activity is passed both as context and as the NetCallBacks receiver, so replies to Post
     * come back to uiNetReturnData.
     */
    private Net MyNet=new Net(this,this);
    private ListView listdata;
    private LoadingDialog dialog;
	private MyAdapter adapter;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        this.setContentView(R.layout.jc_oxi_history);
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Jc_oxi_history.this.finish();
			}
		});

        if (MyNet.Available())
		{
			getpvinfo();

			// The dialog is shown under the same user-id test that getpvinfo uses, so it only
			// appears when a request was actually posted.
			dialog= new LoadingDialog (Jc_oxi_history.this,getResources().getString(R.string.msg_load_ing));
			if (UsersMod.get_uID() > 0) dialog.show(); // 有请求时才显示遮罩
		}
		else
		{
			  Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network),Toast.LENGTH_SHORT).show();
		}
    }
    
	/**
	 * Nothing is sent when offline or when get_uID is zero or less; the sign 0 passed to Post is
	 * the value uiNetReturnData switches on.
	 */
	private void getpvinfo()
	{
		if (MyNet.Available()) 
        {
			if(UsersMod.get_uID()>0)
			{
				// request the records of the last seven days
				String poststr="action=dogetview&data="+"{\"tablename\":\"oxi\",\"type\":\"day\",\"userid\":\""+UsersMod.get_uID()+"\","+"\"starttime\":\""+Conver.ConverToString(new Date(new Date().getTime()-604800000l))+" 00:00:01"+"\","+"\"endtime\":\""+Conver.ConverToString(new Date())+" 23:59:59\"}";
				MyNet.Post(poststr, 0);
			}
        }
	}
	
	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		// Only sign 0 is handled; replies with any other sign are ignored. Every outcome of case 0
		// hides and dismisses the dialog: success, a non-success result, or any exception from a
		// missing key, non-array data or a non-numeric reading, and the last two also show the
		// data_fault toast.
		switch (tSign) {
		case 0:
			try 
			{
				final JSONObject jsonObject=new JSONObject(tData);
				if (jsonObject.getString("result").equals("success"))
				{
					dialog.hide();
					dialog.dismiss();
					// An empty-string "data" leaves the list untouched and shows no message.
					if(jsonObject.getString("data")==null||jsonObject.get("data").equals(""))
					{
						
					}
					else
					{
						JSONArray numberList=jsonObject.getJSONArray("data");
						if(numberList!=null&&!numberList.equals(""))
						{
						List<Map<String, Object>> listItem=new ArrayList<Map<String,Object>>();
						for (int i=0;i<numberList.length();i++)
						{
		                Map<String, Object> map=new HashMap<String, Object>();
		                map.put("id", numberList.getJSONObject(i).getString("id"));
		                map.put("type", "oxi");
		                map.put("time",numberList.getJSONObject(i).getString("createdate"));
		                // Double.valueOf reformats the readings, so an oxygen of "98" and a beat
		                // of "72" appear as 98.0 and 72.0; a non-numeric value throws into the
		                // catch below.
		                map.put("text","血氧:"+Double.valueOf(numberList.getJSONObject(i).getString("oxygen"))+"  "+"脉率:"+Double.valueOf(numberList.getJSONObject(i).getString("beat")));
		                listItem.add(map);
						}
						// The view is looked up on each reply, and a fresh adapter replaces any
						// earlier one.
						listdata=(ListView)findViewById(R.id.listdata); 
						adapter=new MyAdapter(this,listItem,listdata);
						listdata.setAdapter(adapter);
						}
					}
			
				}
				else
				{
					dialog.hide();
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_fault),Toast.LENGTH_SHORT).show(); 
				}
			} 
			catch (Exception e)
			{
				dialog.hide();
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_fault),Toast.LENGTH_SHORT).show(); 
				
				e.printStackTrace();
			}
			break;

		}
	}
    
    
    
}
