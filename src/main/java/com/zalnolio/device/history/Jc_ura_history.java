/*
 * Shows the signed-in user's urine-test records from the last seven days as a list. onCreate wires
 * the back button and, when online, calls getpvinfo, which posts a query for the "ura" table
 * through MyNet with sign 0. uiNetReturnData parses the reply, closes the loading dialog and, on
 * success, formats the eleven test values of each record into one multi-line text that MyAdapter
 * shows as a row of listdata.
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

public class Jc_ura_history extends Activity implements NetCallBacks{
    /**
     * The activity serves as both context and NetCallBacks receiver, so the reply to Post is
     * delivered to uiNetReturnData.
     */
    private Net MyNet=new Net(this,this);
    private ListView listdata;
    private LoadingDialog dialog;
	private MyAdapter adapter;
    /**
     * Scratch text for the record being formatted; after the loop it still holds the text of the
     * last record.
     */
    private String allpvss;

    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        this.setContentView(R.layout.jc_ura_history);
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Jc_ura_history.this.finish();
			}
		});

        if (MyNet.Available())
		{
			getpvinfo();

			dialog= new LoadingDialog (Jc_ura_history.this,getResources().getString(R.string.msg_load_ing));
			// The dialog is only shown when get_uID is positive, matching the condition under
			// which getpvinfo actually posts a request.
			if (UsersMod.get_uID() > 0) dialog.show(); // 有请求时才显示遮罩
		}
		else
		{
			  Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
		}
    }
    
	/**
	 * Does nothing offline or when get_uID is zero or less; sign 0 is what uiNetReturnData matches
	 * on.
	 */
	private void getpvinfo()
	{
		if (MyNet.Available()) 
        {
			if(UsersMod.get_uID()>0)
			{
				// request the records of the last seven days
				String poststr="action=dogetview&data="+"{\"tablename\":\"ura\",\"type\":\"day\",\"userid\":\""+UsersMod.get_uID()+"\","+"\"starttime\":\""+Conver.ConverToString(new Date(new Date().getTime()-604800000l))+" 00:00:01"+"\","+"\"endtime\":\""+Conver.ConverToString(new Date())+" 23:59:59\"}";
				MyNet.Post(poststr, 0);
			}
        }
	}
	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		// Only sign 0 is handled. Every path through case 0 hides and dismisses the dialog; a
		// non-success result or any exception, such as a missing key or non-array data, also shows
		// the data_fault toast.
		switch (tSign) {
		case 0:
			try 
			{
				final JSONObject jsonObject=new JSONObject(tData);
				if (jsonObject.getString("result").equals("success"))
				{
		
					dialog.hide();
					dialog.dismiss();
					// An empty-string "data" leaves the list empty with no message.
					if(jsonObject.getString("data")==null||jsonObject.get("data").equals(""))
					{
						
					}
					else
					{
						JSONArray numberList=jsonObject.getJSONArray("data");
						if(numberList!=null&&!numberList.equals(""))
						{
							
						List<Map<String, Object>> listItem=new ArrayList<Map<String,Object>>();
						
											
						for (int j=0;j<numberList.length();j++)
						{	
							// The first assignment starts allpvss afresh rather than appending, so
							// each row holds only its own record's values.
							this.allpvss="LEU:"+numberList.getJSONObject(j).getString("leu")+"\t\t\t\t";
							// Tabs separate pairs and newlines end them, giving two columns: LEU
							// with BLD, NIT with KET, UBG with BIL, PRO with GLU, PH with VC, and
							// SG alone on a sixth line; for example a record with leu "-" and bld
							// "+1" starts as "LEU:-\t\t\t\tBLD:+1\n".
							this.allpvss=allpvss+"BLD:"+numberList.getJSONObject(j).getString("bld")+"\n";
							this.allpvss=allpvss+"NIT:"+numberList.getJSONObject(j).getString("nit")+"\t\t\t\t";
							this.allpvss=allpvss+"KET:"+numberList.getJSONObject(j).getString("ket")+"\n";
							this.allpvss=allpvss+"UBG:"+numberList.getJSONObject(j).getString("ubg")+"\t\t\t\t";
							this.allpvss=allpvss+"BIL:"+numberList.getJSONObject(j).getString("bil")+"\n";
							this.allpvss=allpvss+"PRO:"+numberList.getJSONObject(j).getString("pro")+"\t\t\t\t";
							this.allpvss=allpvss+"GLU:"+numberList.getJSONObject(j).getString("glu")+"\n";
							this.allpvss=allpvss+"PH:"+numberList.getJSONObject(j).getString("ph")+"\t\t\t\t";
							this.allpvss=allpvss+"VC:"+numberList.getJSONObject(j).getString("vc")+"\n";
							this.allpvss=allpvss+"SG:"+numberList.getJSONObject(j).getString("sg");
						
						
		                Map<String, Object> map=new HashMap<String, Object>();
		                map.put("id", numberList.getJSONObject(j).getString("id"));
		                map.put("type", "ura");
		                map.put("time",numberList.getJSONObject(j).getString("createdate"));
		                // The row text is the finished string for this record; the values stay as
		                // the server sent them, with no numeric parsing.
		                map.put("text",allpvss);
		                listItem.add(map);
						}
					
						
						// The view is fetched on each reply and a new adapter replaces any earlier
						// one.
						listdata=(ListView)findViewById(R.id.listdata); 
						this.adapter=new MyAdapter(this,listItem,listdata);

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
