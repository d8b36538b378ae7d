/*
 * Shows the devices stored in the local device_state table as a grid and lets the user mark each
 * one as in use with a toggle. onCreate reads the table rows into the fixed ten-slot equdevlist
 * array once. The adapter and the toggle listeners read and change those same deviceBox objects,
 * and a toggle change that differs from the in-memory flag is written back to the state column by
 * _id. Bluetooth scanning starts in onResume and stops in onPause, so it runs only while the
 * screen is in front. Tapping a cell clears Conver.IsAutoCheck and hands the position and the
 * whole array to deviceBox.Begin_Jc.
 */
package com.zalnolio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.db.DBHelper;
import com.quadano.zk.model.deviceBox;
import com.zalnolio.sfd.R;

import java.util.ArrayList;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class Activity_Blue_Search extends Activity implements AdapterView.OnItemClickListener {
    /**
     * 搜索当前蓝牙设备
     */

    private final static String TAG = Activity_Blue_Search.class.getName();

    // Public and static, so it is shared by every instance of this screen; nothing in this class
    // assigns or reads it.
    public static BluetoothGatt mBluetoothGatt;

    private LeDeviceListAdapter mLeDeviceListAdapter;
    // Ten slots, filled in the order the query returns rows; a slot's index is also the grid
    // position that onItemClick receives.
    private deviceBox[] equdevlist = new deviceBox[10];

    // 添加设备列表
    public GridView lvshebei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_search);

        Nav.SetTitle(this,"");


        lvshebei = (GridView) findViewById(R.id.lvshebei);


        // 获取数据库里面的设备列表。
        DBHelper helper = new DBHelper(this);
        // A fresh helper and database are opened just for this read and closed right after the
        // loop, so no connection stays open while the screen is shown.
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor cur=db.query("device_state", null, null, null, null, null, null);
        int idx =0;
        while(cur.moveToNext())  //逐条读取数据
        {
            deviceBox newbox= new deviceBox();
            // Columns are looked up by name for each row; _id becomes the key used later when a
            // toggle writes its state back.
            newbox.ID=cur.getInt(cur.getColumnIndex("_id"));
            newbox.Name=cur.getString(cur.getColumnIndex("name"));
            newbox.Des=cur.getString(cur.getColumnIndex("des"));
            newbox.Type=cur.getString(cur.getColumnIndex("type"));
            // The adapter treats a state of 1 as in use and any other value as not in use.
            newbox.isUsed=cur.getInt(cur.getColumnIndex("state"));
            equdevlist[idx]=newbox;
            idx+=1;
        }
        cur.close();
        db.close();

        mLeDeviceListAdapter = new LeDeviceListAdapter();
        lvshebei.setOnItemClickListener(this);
        lvshebei.setAdapter(mLeDeviceListAdapter);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity_Blue_Search.this.finish();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning is restarted on every return to the foreground, so each init here is paired
        // with the Stop in onPause.
        BluetoothScan.init(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothScan.Stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class LeDeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            // Creates the shared Conver.LeDevices list only when none exists yet; an existing list
            // is kept as it is.
            if (Conver.LeDevices == null)
                Conver.LeDevices = new ArrayList<>();
            mInflator =Activity_Blue_Search.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return equdevlist.length;
        }

        @Override
        public Object getItem(int i) {
            return equdevlist[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint({ "ViewHolder", "InflateParams" })
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = new ViewHolder();
            // A new row view is inflated on every call and the recycled view argument is ignored,
            // so each call also attaches a fresh listener to a fresh toggle.
            view = mInflator.inflate(R.layout.equipmentitem, null);
            holder.name = (TextView) view.findViewById(R.id.tvtitle);
            holder.des = (TextView) view.findViewById(R.id.textViewDes);
            holder.mTogBtn = (ToggleButton) view.findViewById(R.id.mTogBtn);
            holder.img = (ImageView) view.findViewById(R.id.imageViewpro);
            view.setTag(holder);

            holder.name.setText(equdevlist[i].Name);
            holder.des.setText(equdevlist[i].Des);
            holder.img.setImageResource(equdevlist[i].ImgResourceId());
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0,boolean arg1) {
                    // Writes only when the toggle disagrees with the in-memory flag. Example:
                    // checking a device whose isUsed is already 1 writes nothing. Unchecking it
                    // sets isUsed to 0 and updates its row with state 0.
                    if (arg0.isChecked() && equdevlist[i].isUsed!=1){
                        equdevlist[i].isUsed=1;
                        DBHelper helper =new DBHelper(Activity_Blue_Search.this);
                        SQLiteDatabase db=helper.getWritableDatabase();
                        ContentValues cv =new ContentValues();
                        cv.put("state",1);
                        // The _id is passed as a bound argument, so only the row for this device
                        // is changed.
                        db.update("device_state",cv,"_id = ?",new String[] {""+equdevlist[i].ID});
                        db.close();
                    }else if(!arg0.isChecked() && equdevlist[i].isUsed==1){
                        equdevlist[i].isUsed=0;
                        DBHelper helper =new DBHelper(Activity_Blue_Search.this);
                        SQLiteDatabase db=helper.getWritableDatabase();
                        ContentValues cv =new ContentValues();
                        cv.put("state",0);
                        db.update("device_state",cv,"_id = ?",new String[] {""+equdevlist[i].ID});
                        db.close();
                    }
                }
            });


            // The listener is already attached, so setChecked here runs it. For a device with
            // isUsed 1 and an unchecked button, the button is checked, and the guard above sees
            // the flag is already 1 and skips the write.
            if (equdevlist[i].isUsed == 1 && !holder.mTogBtn.isChecked())
            {
                holder.mTogBtn.setChecked(true);
            }else if(holder.mTogBtn.isChecked()){
                holder.mTogBtn.setChecked(false);
            }

            return view;
        }
    }

    // Filled for each row and stored with setTag, but getView builds a new holder on every call
    // instead of reading one back.
    public final class ViewHolder{
        public TextView name;
        public TextView des;
        public ToggleButton mTogBtn ;
        public ImageView img;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                            long arg3) {

        Conver.IsAutoCheck = false;
        // arg2 is the grid position and also the index into equdevlist, so Begin_Jc receives both
        // the chosen slot and the full array.
        deviceBox.Begin_Jc(this, arg2, equdevlist);

    }
}
