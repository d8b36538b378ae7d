/*
 * Lists the departments of one hospital, fetched from the server, and opens the Call screen for
 * the one the user taps. The hospital code arrives in the launching intent. onCreate posts a query
 * for the department table with that code and the current user id, tagged 0. The reply comes back
 * through uiNetReturnData, which keeps the returned array in numberList and shows each entry's
 * name. onItemClick then reads the entry at the same position in numberList and passes its id,
 * with the hospital code, to Call.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Department extends Activity implements NetCallBacks, AdapterView.OnItemClickListener{

    private String TAG = Activity_Department.class.getName();
    /**
     * Built with this activity both as its context and as the NetCallBacks that receives
     * uiNetReturnData.
     */
    private Net MyNet = new Net(this,this);
    private String hospid;//医院编码
    private JSONArray numberList;
    private ListView hospital;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department);

        hospid = getIntent().getStringExtra("hospid");//得到医院编码
        hospital = (ListView) findViewById(R.id.hospital);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_Department.this.finish();
            }
        });
        hospital.setOnItemClickListener(this);
        loadnumbers();
    }



    //加载选择号码页面
    private void loadnumbers() {
        // Nothing is requested when the network is unavailable or the user id is 0 or less, so the
        // list stays empty.
        if(MyNet.Available() && UsersMod.get_uID() > 0) {
            // The hospital code is inserted without quotes, so it appears in the JSON as a bare
            // value. The final argument 0 is the tag that uiNetReturnData matches as tSign.
            MyNet.Post("/ser/exam/$query.html", "data=" +
                    "{\"tablename\": \"" +
                    "department\",\"hospitalid\": " +
                    hospid + ",\"userid\": " +
                    UsersMod.get_uID() + ",\"page\":0}", 0);
        }
    }
    //跳转到电话连接页
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            Intent intent =new Intent(Activity_Department.this,Call.class);
            intent.putExtra("hospid",hospid);
            // Position i indexes numberList directly, because the adapter is built from that array
            // in the same order.
            intent.putExtra("deppid",numberList.getJSONObject(i).getString("id"));
            startActivity(intent);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void uiNetReturnData(String tUrl, String tData, int tSign) {
        switch (tSign){
            case 0:
                try {
                    JSONObject jsonObject = new JSONObject(tData);
                    String result = jsonObject.getString("result");
                    if (result.equals("success")) {
                        String info = jsonObject.getString("data");

                        // The data field must be present and non-empty before it is read again as
                        // an array; a missing field or an array parse error ends in the catch
                        // below.
                        if (info != null && !info.equals("")) {
                            numberList = jsonObject.getJSONArray("data");
                            if (numberList!=null && !numberList.equals("")) {
                                List<String> data = new ArrayList<String>();
                                for (int i = 0; i < numberList.length(); i++) {
                                    data.add(numberList.getJSONObject(i).getString("name"));
                                }
                                // Each department name becomes one row, so the list rows and
                                // numberList share the same indexes.
                                hospital.setAdapter(new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, data));
                            }
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
        }
    }
}
