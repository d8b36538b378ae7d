/*
 * Activity that reads blood-oxygen and pulse values from a BLE oximeter, shows them and uploads
 * them to a server, with a manual entry form as an alternative. While the activity is resumed, it
 * checks every 500 ms for an online oximeter in Conver.LeDevices and connects to it through
 * BleWrapper. When services are discovered, it registers the oximeter service's notify
 * characteristics and its write characteristic. SetNotfi then turns on notifications one at a
 * time, each success callback starting the next step, and finally writes a start command. Incoming
 * values are parsed in displayData, copied into the entry fields and posted through Net, whose
 * reply closes the upload dialog.
 */
package com.zalnolio.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.MyAdapter;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.activity.Activity_Cssz;
import com.zalnolio.device.history.Jc_oxi_history;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bluetooth.bledemo.BleWrapper;
import org.bluetooth.bledemo.BleWrapperUiCallbacks;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Jc_Oxi extends Activity implements BleWrapperUiCallbacks,NetCallBacks
{
    private static final String TAG = Jc_Oxi.class.getSimpleName();

    private ImageView imageViewpro;

    /**
     * Built with this activity as its callbacks object, so server replies come back to
     * uiNetReturnData.
     */
    private Net MyNet = new Net(this,this);

    /**
     * Index in Conver.LeDevices of the chosen oximeter. It is -1 until ConBlue picks one, and
     * displayData later uses it to update that entry in auto-check mode.
     */
    private int mDeviceID = -1;
    private String mDeviceName = "";
    /**
     * A length under 2 means no device is selected. ConBlue tests this, and the disconnect
     * callback and onPause clear it so the poll searches again.
     */
    private String mDeviceAddress = "";
    private String mDeviceRSSI = "";

    private VideoView video1;
    public TextView results;
    private BleWrapper mBleWrapper;

    /**
     * Step counter for SetNotfi. It is reset to 0 on service discovery and then holds one more
     * than the index of the characteristic last asked for notifications.
     */
    public int nownotfi = 0;

    /**
     * Target of the start command. It is set only when the characteristic registered with chartype
     * 8 allows write or write-without-response.
     */
    private BluetoothGattCharacteristic mCharacteristicWrite = null;
    private BluetoothGattService mBTServices;
    /**
     * Notify-capable characteristics of the oximeter service, with no duplicates. Only values from
     * these characteristics reach displayData.
     */
    private ArrayList<BluetoothGattCharacteristic> mCharacteristics;
    private MyAdapter adapter;
    private ListView listdata;
    private String mLastUpdateTime = "";
    private boolean mNotificationEnabled = false;

    private ImageView touxiang;
    private TextView name;
    private EditText et1, et2;
    /**
     * Summary of the last reading, appended to the device description in auto-check mode.
     */
    private String pvss="";

    private Button savevalue,intring;

    /**
     * Upload progress dialog. HttpPost replaces it, and uiNetReturnData or onDestroy dismisses it.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jc_oxi);

        // The screen stays on while this activity is visible, so it does not sleep during a
        // measurement.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        savevalue = (Button)findViewById(R.id.savevalue);
        intring = (Button)findViewById(R.id.sdlr);

        results = (TextView) findViewById(R.id.results);
        imageViewpro = (ImageView)findViewById(R.id.imageView1);

        imageViewpro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取用户数据，显示头像、姓名
        String _name = UsersMod.get_uName();
        String _touxiang = UsersMod.get_uImgLocal();
        name = (TextView) findViewById(R.id.uname);
        name.setText(_name);
        touxiang = (ImageView)findViewById(R.id.touxiang);
        // Paths of 4 characters or fewer are treated as no avatar. A failure to load the 30x30
        // thumbnail is ignored and leaves the layout's default image.
        if (_touxiang != null && _touxiang.length()>4)
        {
            try {
                touxiang.setImageBitmap(Conver.getImageThumbnail(_touxiang, 30, 30));
            }catch (Exception e){
            }
        }
        findViewById(R.id.utx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(Jc_Oxi.this,Activity_Cssz.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        et1 = (EditText) findViewById(R.id.et1);
        et2 = (EditText) findViewById(R.id.et2);

        intring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own text holds the form state: "取消" means the save button is
                // showing, so a click hides it again.
                if(intring.getText().equals("取消")){
                    intring.setText("手动录入");
                    savevalue.setVisibility(View.GONE);
                }else {
                    savevalue.setVisibility(View.VISIBLE);
                    intring.setText("取消");
                }

            }
        });
        savevalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String currOxygen = et1.getText().toString();
                String currBeat = et2.getText().toString();

                // Values are put into the request text as typed, for example oxygen "97" and beat
                // "72" give data={"userid":"<id>","oxygen":"97","beat":"72"}. The request is only
                // sent if validation below passes.
                String json = "action=dooxi&data={\"userid\":\""+ UsersMod.get_uID() +"\",\"oxygen\":\""+currOxygen+"\",\"beat\":\""+currBeat+"\"}";

                // Empty or non-numeric input is rejected before parsing because of short-circuit
                // evaluation. Oxygen must be 60–98 inclusive and pulse 50–200 inclusive. The entry
                // form is hidden and reset only after both pass.
                if(!currOxygen.matches("\\d+\\.?\\d*|\\.\\d+") || (Double.valueOf(currOxygen) > 98)  || (Double.valueOf(currOxygen) < 60 ))
                {
                    Toast.makeText(Jc_Oxi.this,"氧气值不能小于60大于98", Toast.LENGTH_LONG).show();
                }
                else if(!currBeat.matches("\\d+\\.?\\d*|\\.\\d+") || (Double.valueOf(currBeat) > 200)  || (Double.valueOf(currBeat) < 50 ))
                {
                    Toast.makeText(Jc_Oxi.this,"脉搏不能小于50大于200", Toast.LENGTH_LONG).show();
                }
                else
                {
                    HttpPost(1,json);
                    savevalue.setVisibility(View.GONE);
                    intring.setText("手动录入");
                }
            }
        });

    }
    //跳转记录
    public void toskip(View view){
        // CLEAR_TOP reuses an existing history screen in the task instead of stacking another one.
        final Intent intent = new Intent(this, Jc_oxi_history.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void consult(View view){
        new AlertDialog.Builder(this).setMessage("氧气正常值为95-98%\n脉搏正常值为60次到100次/分")
                .setPositiveButton("确定", null).show();
    }

    Handler timehandler = new Handler();
    /**
     * Self-rescheduling poll. Each run calls ConBlue, which posts this runnable again, until
     * onPause removes it.
     */
    Runnable timerunnable = new Runnable() {
        @Override
        public void run() {
            ConBlue();
        }
    };
    /**
     * Picks the first entry in Conver.LeDevices whose Type is "oxi", which is online and has a
     * device, but only while no address is stored. It then stores the index, address and name and
     * asks BleWrapper to connect. After a device is chosen, each tick does nothing until the
     * address is cleared.
     */
    private void ConBlue()
    {
        if(mDeviceAddress.length() < 2)
        {
            //开始连接
            for (int i = 0; i < Conver.LeDevices.size(); i++)
            {
                if( Conver.LeDevices.get(i).Type == "oxi" && Conver.LeDevices.get(i).isOnline() && Conver.LeDevices.get(i).device!= null)
                {
                    mDeviceID = i;
                    mDeviceAddress = Conver.LeDevices.get(i).device.getAddress();
                    mDeviceName = Conver.LeDevices.get(i).device.getName();
                    mBleWrapper.connect(mDeviceAddress);
                    break;
                }
            }
        }
        // Rescheduled on every tick, whether or not a device was found, so the search repeats
        // every 500 ms.
        timehandler.postDelayed(timerunnable, 500);
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        // BLE needs API level 18, so older devices skip scanning, the wrapper and the poll.
        // onPause returns early on the same check.
        if (Build.VERSION.SDK_INT < 18) return;
        // IsAutoJump is turned off while this screen is active and turned back on in onDestroy.
        BluetoothScan.IsAutoJump = false;
        BluetoothScan.Start();

        if (mBleWrapper == null) mBleWrapper = new BleWrapper(this, this);

        // If the wrapper cannot initialize, scanning stops, but the poll is still posted.
        if (mBleWrapper.initialize() == false) {
            BluetoothScan.Stop();
        }
        timehandler.postDelayed(timerunnable, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < 18) return;
        BluetoothScan.Stop();
        // Tears down the connection and clears the address, so the next onResume starts the device
        // search from the beginning.
        mBleWrapper.stopMonitoringRssiValue();
        mBleWrapper.diconnect();
        mBleWrapper.close();
        mDeviceAddress = "";
        timehandler.removeCallbacks(timerunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluetoothScan.IsAutoJump = true;
        // An auto-check reading finishes the screen while its upload dialog still shows.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Handles a notification string. Only strings containing "55AA03" are used. The exact string
     * "55AA03B100B4" shows the waiting message. Any other match longer than 11 characters is read
     * as a reading and is shown, filled into the form and uploaded.
     */
    private void displayData(String data) {
        if (data != null) {
            System.out.println("data:"+data);
            char[] chars = data.toCharArray();
            String s=new String();

            if(data.contains("55AA03")) {
                // 55AA03B100B4：设备处于测量状态，提示用户等待
                if (data.contains("55AA03B100B4")) {

                    results.setText("血氧脉率测量中，请稍候...");
                } else {
                    //接收到数据
                    if (data.length() > 11) {
                        // Characters 6–9 are read as two hex bytes, whatever the position of the
                        // marker. For example, "62" at 6–7 gives oxygen 98, and "48" at 8–9 gives
                        // pulse 72.
                        int myoxi = Integer.parseInt(""+ chars[6] + chars[7], 16);
                        int mypulse = Integer.parseInt(""+ chars[8] + chars[9], 16);
                        pvss = String.format("血氧：%d ;脉率：%d 次每分钟；", myoxi, mypulse);

                        // Filling the manual fields lets the user see the values, or re-save them
                        // through the form.
                        et1.setText(myoxi+"");
                        et2.setText(mypulse+"");

                        String json = "action=dooxi&data={\"userid\":\""+ UsersMod.get_uID() +"\",\"oxygen\":\""+myoxi+"\",\"beat\":\""+mypulse+"\"}";

                        results.setText(getResources().getString(R.string.detection_over));

                        HttpPost(1,json);

                        try {

                            //检测完成后统计次数
                            if (Conver.IsAutoCheck)
                            {
                                // In auto-check mode, only an entry whose isUsed is exactly 1 is
                                // counted. It becomes 2, gets the result appended to Des and
                                // closes the screen, so later readings do not count again. Any
                                // exception here is logged rather than thrown.
                                if (Conver.LeDevices != null && mDeviceID < Conver.LeDevices.size() && Conver.LeDevices.get(mDeviceID).isUsed == 1)
                                {
                                    //已经检测完成
                                    Conver.LeDevices.get(mDeviceID).isUsed++;
                                    Conver.LeDevices.get(mDeviceID).Des = Conver.LeDevices.get(mDeviceID).Des + ",上次检测结果是：" + pvss;
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }
        }
    }
    //发送数据
    public void HttpPost(int t,String json) {

        // If the network is unavailable, only a toast is shown and nothing is queued. Otherwise,
        // any earlier dialog is dismissed first, so at most one upload dialog is showing.
        if (MyNet.Available()) {
            if (dialog != null) dialog.dismiss();
            dialog = new LoadingDialog(Jc_Oxi.this,getResources().getString(R.string.data_Upload));
            dialog.show();
            // Both callers pass sign 1, which is the only case uiNetReturnData handles.
            MyNet.Post(json,t);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
        }

    }

    //BleWrapperUiCallbacks 接口实现-----------------------------------------------------------
    @Override
    public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record)
    {
    }
    @Override
    public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device)
    {
        //Once connected -> stop scanning
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                results.setText(R.string.connected);
                // BleWrapper callbacks update views, so each one posts its work to the main
                // thread.
                BluetoothScan.Stop();
            }
        });
    }
    @Override
    public void uiDeviceDisconnected(final BluetoothGatt gatt, final BluetoothDevice device)
    {
        //Once disconnected -> start scanning again
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                results.setText(R.string.disconnected);
                // Restarts scanning and clears the address so the ConBlue poll picks a device
                // again.
                BluetoothScan.Start();
                mDeviceAddress = "";
            }
        });
    }
    @Override
    public void uiAvailableServices(final BluetoothGatt gatt, final BluetoothDevice device, final List<BluetoothGattService> services)
    {
        //Once services discovered -> find the oximeter service and register its characteristics
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {

                // Restarts the notification sequence for this connection before the
                // characteristics are registered.
                nownotfi = 0;
                for (BluetoothGattService service : mBleWrapper.getCachedServices())
                {
                    // A cached service equal to the one already stored is skipped.
                    if(mBTServices!=null)
                        if (mBTServices.equals(service)) continue;
                    String uuid = service.getUuid().toString();
                    // Only a service whose UUID contains this fragment is used, and the loop stops
                    // at the first one that matches.
                    if(service!=null && uuid.contains("ba11f08c-5f14-0b0d-1080") )
                    {
                        mBTServices = service;
                        mBleWrapper.getCharacteristicsForService(mBTServices);

                        setDevUUID("0000cd01-0000-1000-8000-00805f9b34fb", 16);
                        setDevUUID("0000cd02-0000-1000-8000-00805f9b34fb", 16);
                        setDevUUID("0000cd03-0000-1000-8000-00805f9b34fb", 16);
                        setDevUUID("0000cd04-0000-1000-8000-00805f9b34fb", 16);
                        setDevUUID("0000cd20-0000-1000-8000-00805f9b34fb", 8);
                        // Starts the notification chain. Later steps come from
                        // uiNotificationForCharacteristicSuccess.
                        SetNotfi();

                        break;
                    }
                }
            }
            // A chartype of 8 registers the characteristic as the write target. Any other value
            // adds it to mCharacteristics if it supports notify.
            private void setDevUUID(String uuidString, int chartype)
            {
                BluetoothGattCharacteristic temch;
                if(chartype != 8)
                {
                    temch = mBTServices.getCharacteristic(UUID.fromString(uuidString));
                    final int props = temch.getProperties();
                    if (((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0))
                    {
                        // The contains check keeps the list free of duplicates across repeated
                        // service discoveries.
                        if (!mCharacteristics.contains(temch))
                        {
                            mCharacteristics.add(temch);
                        }
                    }
                }
                else
                {
                    temch = mBTServices.getCharacteristic(UUID.fromString(uuidString));
                    final int props = temch.getProperties();
                    if (((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 )
                            || ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0))
                    {
                        mCharacteristicWrite = temch;
                    }
                }
            }
        });
    }
    @Override
    public void uiCharacteristicForService(final BluetoothGatt gatt, final BluetoothDevice device,
                                           final BluetoothGattService service, final List<BluetoothGattCharacteristic> chars)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            }
        });
    }
    @Override
    public void uiCharacteristicsDetails(final BluetoothGatt gatt, final BluetoothDevice device,
                                         final BluetoothGattService service, final BluetoothGattCharacteristic characteristic)
    {
        // Resets the tracking state that newValueForCharacteristic and
        // setNotificationEnabledForService update.
        mLastUpdateTime = "-";
        mNotificationEnabled = false;
    }
    @Override
    public void uiNewValueForCharacteristic(final BluetoothGatt gatt,
                                            final BluetoothDevice device, final BluetoothGattService service,
                                            final BluetoothGattCharacteristic ch, final String strValue,
                                            final int intValue, final byte[] rawValue, final String timestamp)
    {

        // Values that arrive before any characteristic is registered are dropped without going to
        // the main thread.
        if(mCharacteristics.size()>0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newValueForCharacteristic(ch, strValue, intValue, rawValue, timestamp);
                }
            });
    }
    @Override
    public void uiGotNotification(final BluetoothGatt gatt,
                                  final BluetoothDevice device, final BluetoothGattService service,
                                  final BluetoothGattCharacteristic ch)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setNotificationEnabledForService(ch);
            }
        });
    }
    @Override
    public void uiSuccessfulWrite(BluetoothGatt gatt,
                                   BluetoothDevice device, BluetoothGattService service,
                                   BluetoothGattCharacteristic ch, String description)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void uiFailedWrite(BluetoothGatt gatt,
                                       BluetoothDevice device, BluetoothGattService service,
                                       BluetoothGattCharacteristic ch, String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device,
                                   final int rssi)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored as text, for example -60 becomes "-60 db".
                mDeviceRSSI = rssi + " db";
            }
        });
    }

    /**
     * Ignores values from characteristics that were not registered. A null timestamp is stored as
     * an empty string.
     */
    public void newValueForCharacteristic(BluetoothGattCharacteristic ch,
                                          String strVal, int intVal, byte[] rawValue, String timestamp)
    {
        if (mCharacteristics.contains(ch))
        {
            displayData(strVal);
            mLastUpdateTime = timestamp;
            if(mLastUpdateTime == null) mLastUpdateTime = "";
        }
    }
    /**
     * Sets the flag only for registered characteristics. uiCharacteristicsDetails clears it again.
     */
    public void setNotificationEnabledForService(BluetoothGattCharacteristic ch)
    {
        if (mCharacteristics.contains(ch))
        {
            if (mNotificationEnabled == false)
            {
                mNotificationEnabled = true;
            }
        }
    }

    @Override
    public void uiNotificationForCharacteristicSuccess(UUID aUuid, int aValue)
    {
        // Each confirmed subscription moves the chain forward by one step.
        SetNotfi();
    }
    // Enables notifications one characteristic at a time, then sends the start command
    public void SetNotfi()
    {
        // Trace with 4 registered characteristics: calls 1–4 raise nownotfi to 1–4 and subscribe
        // indexes 0–3. Call 5 raises it to 5 and writes the start command. A sixth call fails 5<=4
        // and does nothing. With an empty list, nothing is subscribed and no command is sent.
        if(mCharacteristics.size() > 0 && nownotfi<=mCharacteristics.size())
        {
            nownotfi++;
            if(nownotfi-1<mCharacteristics.size())
            {
                mBleWrapper.setNotificationForCharacteristic(mCharacteristics.get(nownotfi-1), true);
            }
            else
            if(nownotfi-1==mCharacteristics.size())
            {
                // Sent only once, after the last subscription has been requested.
                mBleWrapper.WriteHexString(mCharacteristicWrite, "AA5504B10000B5");
            }
        }
    }

    @Override
    public void uiNetReturnData(String tUrl, String tData, int tSign)
    {
        // Any sign other than 1 is ignored.
        switch (tSign)
        {
            case 1:
                try
                {
                    //解析 res数据
                    JSONObject jsonobj = new JSONObject(tData);
                    // A reply without "result", or one that is not JSON, throws JSONException and
                    // goes to the failure toast.
                    String res =  jsonobj.getString("result");
                    System.out.println("res:"+res);
                    if(res.equals("success")) {
                        dialog.hide();
                        dialog.dismiss();
                        // Duration 1 is Toast.LENGTH_LONG. In every branch of this case, the
                        // dialog is dismissed before the toast is shown.
                        Toast.makeText(Jc_Oxi.this, R.string.data_Upload_succeed, 1).show();
                    }else {
                        dialog.hide();
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.data_Upload_fault),1).show();
                    }
                }
                catch (JSONException e)
                {
                    dialog.hide();
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.data_Upload_fault),1).show();
                    e.printStackTrace();
                }
                break;
        }
    }

}
