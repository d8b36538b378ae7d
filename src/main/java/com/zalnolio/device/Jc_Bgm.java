/*
 * Takes blood-glucose readings, either from a Bluetooth LE meter or typed in by hand, and uploads
 * each one as a dobgm action through Net. onResume starts the shared scan and a 500 ms ConBlue
 * poll, which connects BleWrapper to the first online "bgm" or "bua" entry in Conver.LeDevices.
 * Service discovery then picks the notify and write characteristics. SetNotfi enables
 * notifications one per success callback, then writes the optional pass string. Notified values
 * pass through uiNewValueForCharacteristic and newValueForCharacteristic into displayData, which
 * parses one of three frame formats, shows the value and posts it; upload replies reach
 * uiNetReturnData keyed by the sign given to HttpPost, and onPause tears the link down so the next
 * resume reconnects.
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.MyAdapter;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.base.M;
import com.zalnolio.device.history.Jc_bgm_history;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bluetooth.bledemo.BleWrapper;
import org.bluetooth.bledemo.BleWrapperUiCallbacks;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Jc_Bgm extends Activity implements BleWrapperUiCallbacks, NetCallBacks {
    private static final String TAG = Jc_Bmi.class.getSimpleName();
    private MyAdapter adapter;// 自定义的适配器
    private LoadingDialog dialog;
    private EditText et1;
    private Button intring;
    private ListView listdata;

    /**
     * Posts leave through this helper and come back in uiNetReturnData together with the sign that
     * was passed to Post.
     */
    private Net MyNet = new Net(this, this);
    /**
     * Index into Conver.LeDevices of the matched device, set by ConBlue; it stays -1 until a
     * device is matched.
     */
    private int mDeviceID = -1;
    private String mDeviceName = "";
    /**
     * A length under 2 means no device is chosen; ConBlue only scans the list then, and a
     * disconnect or onPause resets this to "".
     */
    private String mDeviceAddress = "";
    private String mDeviceRSSI = "";
    /**
     * Hex command written after every notification has been enabled; an empty value means SetNotfi
     * writes nothing.
     */
    private String bluetoothPass = "";
    private Button savevalue;
    private BluetoothGattService mBTServices;
    private BleWrapper mBleWrapper;
    public TextView results;
    /**
     * Progress counter for SetNotfi: it counts notification requests, plus one more for the
     * pass-write step, and is reset to 0 on each service discovery.
     */
    public int nownotfi = 0;
    /**
     * Only values from characteristics in this list reach displayData; newValueForCharacteristic
     * drops the rest.
     */
    private ArrayList<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * Target of every command this screen sends to the meter; it is set only on the ffe0 service
     * path.
     */
    private BluetoothGattCharacteristic mCharacteristicWrite = null;
    private String mLastUpdateTime = "";
    private boolean mNotificationEnabled = false;
    /**
     * Class code sent as bgmclass with manual and 534E-format readings; it starts as "5" to match
     * the button highlighted at the end of onCreate.
     */
    private String bgmtype = "5";
    private String pvss = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.jc_bgm);
        // Keeps the screen on while this window is visible, so it stays lit while a measurement
        // runs.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        savevalue = (Button) findViewById(R.id.savevalue);
        intring = (Button) findViewById(R.id.sdlr);
        listdata = (ListView) findViewById(R.id.listdata);
        results = (TextView) findViewById(R.id.results);

        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.buttonbgmtype0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBgmType("0");
                // resetBgmType clears all four highlights first, so this highlight must come after
                // that call or it would be wiped.
                v.setBackgroundResource(R.drawable.butbgyellow);
            }
        });
        findViewById(R.id.buttonbgmtype5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBgmType("5");
                v.setBackgroundResource(R.drawable.butbgyellow);
            }
        });
        findViewById(R.id.buttonbgmtype7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBgmType("7");
                v.setBackgroundResource(R.drawable.butbgyellow);
            }
        });
        findViewById(R.id.buttonbgmtype9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBgmType("9");
                v.setBackgroundResource(R.drawable.butbgyellow);
            }
        });
        // Highlights the default class by hand, since no click has happened yet to set it.
        findViewById(R.id.buttonbgmtype5).setBackgroundResource(R.drawable.butbgyellow);
        et1 = (EditText) findViewById(R.id.et1);
        et1.setTextColor(Color.RED);
        intring.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The button's own text is the toggle state: while it shows the cancel label, the
                // save button is visible, and a click hides it again.
                if (intring.getText().equals("取消")) {
                    intring.setText("手动录入");
                    savevalue.setVisibility(View.GONE);

                } else {
                    savevalue.setVisibility(View.VISIBLE);
                    intring.setText("取消");

                }
            }
        });
        savevalue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                {
                    String _et1 = et1.getText().toString();
                    // The JSON is built by plain concatenation, so the typed text goes in
                    // unchanged; it is sent only after it passes the check below.
                    String json = "action=dobgm&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"bgmclass\":\"" + bgmtype
                            + "\",\"glu\":\"" + _et1 + "\"}";
                    // Only values above 2 and up to 30 are posted; empty or non-numeric text fails
                    // the first test and is never parsed.
                    if (_et1.matches("\\d+\\.?\\d*|\\.\\d+") && Double.valueOf(_et1) > 2 && Double.valueOf(_et1) <= 30)
                    {
                        // Example: "5.6" matches the pattern and is in range, so it is posted with
                        // the current bgmtype. ".5" matches the pattern but fails the range, so
                        // the toast shows instead.
                        HttpPost(1, json);
                        savevalue.setVisibility(View.GONE);
                        intring.setText("手动录入");

                    }else {
                        Toast.makeText(Jc_Bgm.this, "血糖值不能小于2大于30", Toast.LENGTH_LONG).show();

                    }
                }
            }
        });
    }

    /**
     * 测量历史开启
     *
     * @param view
     */
    public void toskip(View view) {
        Intent intent = new Intent(this, Jc_bgm_history.class);
        // With CLEAR_TOP, if the history screen is already in the task, the screens above it are
        // closed instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void consult(View arg0) {

        // Shows fixed reference ranges; the button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(this)

                .setMessage("空腹血糖正常值为3.9mmol/l - 7.0mmol/l \n餐后一小时正常值为6.7mmol/l - 11.1mmol/l\n餐后两小时正常值为3.6mmol/l ≤ 7.8.1mmol/l")

                .setPositiveButton("确定", null)

                .show();
    }
    /**
     * Stores the chosen class and resets all four buttons to the plain border; each click handler
     * then highlights its own button.
     */
    private void resetBgmType(String string) {
        bgmtype = string;
        findViewById(R.id.buttonbgmtype0).setBackgroundResource(R.drawable.buttomborder);
        findViewById(R.id.buttonbgmtype5).setBackgroundResource(R.drawable.buttomborder);
        findViewById(R.id.buttonbgmtype7).setBackgroundResource(R.drawable.buttomborder);
        findViewById(R.id.buttonbgmtype9).setBackgroundResource(R.drawable.buttomborder);
    }

    Handler timehandler = new Handler();
    /**
     * One Runnable drives the device poll: ConBlue reposts it every 500 ms until onPause removes
     * it.
     */
    Runnable timerunnable = new Runnable() {
        @Override
        public void run() {
            ConBlue();
        }
    };

    /**
     * Connects only while no address is held. It walks Conver.LeDevices in order and takes the
     * first entry that is online, has a device, and has type "bgm" or "bua", remembering its
     * index, address and name. Whatever happens, it then reposts itself.
     */
    private void ConBlue() {
        if (mDeviceAddress.length() < 2)
            for (int i = 0; i < Conver.LeDevices.size(); i++) {
                // The break means at most one connect is issued per tick, and an earlier index
                // wins over a later one of either type.
                if (Conver.LeDevices.get(i).Type == "bgm" && Conver.LeDevices.get(i).isOnline() && Conver.LeDevices.get(i).device != null) {
                    mDeviceID = i;
                    mDeviceAddress = Conver.LeDevices.get(i).device.getAddress();
                    mDeviceName = Conver.LeDevices.get(i).device.getName();
                    mBleWrapper.connect(mDeviceAddress);
                    break;
                }
                if (Conver.LeDevices.get(i).Type == "bua" && Conver.LeDevices.get(i).isOnline() && Conver.LeDevices.get(i).device != null) {
                    mDeviceID = i;
                    mDeviceAddress = Conver.LeDevices.get(i).device.getAddress();
                    mDeviceName = Conver.LeDevices.get(i).device.getName();
                    mBleWrapper.connect(mDeviceAddress);
                    break;
                }
            }
        // Reposted even while connected, so after a disconnect clears the address, the next tick
        // searches again.
        timehandler.postDelayed(timerunnable, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BLE calls are made only on API 18 and up; below that, this screen does no Bluetooth work
        // at all.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            BluetoothScan.IsAutoJump = false;
            BluetoothScan.Start();
            if (mBleWrapper == null)
                mBleWrapper = new BleWrapper(this, this);

            // If the wrapper cannot initialize, scanning stops, but the poll below still starts
            // and keeps looking at the device list.
            if (mBleWrapper.initialize() == false) {
                BluetoothScan.Stop();
            }

            // Starts the poll; onPause removes it, so the loop runs only while the screen is in
            // front.
            timehandler.postDelayed(timerunnable, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            BluetoothScan.Stop();
            mBleWrapper.stopMonitoringRssiValue();
            // Disconnects and closes before the address is cleared, so the next resume starts with
            // a fresh connect through ConBlue.
            mBleWrapper.diconnect();
            mBleWrapper.close();
            mDeviceAddress = "";
            // Removes every pending post of the runnable, which ends the self-reposting loop.
            timehandler.removeCallbacks(timerunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the flag that onResume set to false.
        BluetoothScan.IsAutoJump = true;
        // An auto-check reading finishes the screen while its upload dialog still shows.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Counts "waiting" status frames; it is shown next to the status text and never reset.
     */
    int waitCount = 0;

    /**
     * Tries three frame formats in turn: text starting with 064100, text holding 534E anywhere,
     * and a first byte of 0x51. Only the first match is handled, so a 0x51 frame whose text also
     * holds 534E goes to the second branch.
     */
    private void displayData(String data) {
        if (data != null) {
            Log.e(TAG, "data=" + data);
            // strVal is taken as hex text; the byte array is used only by the 0x51 branch, while
            // the other branches read hex digits straight from the string.
            byte[] bytes = (new M()).getHexBytes(data);
//            51 10 00 00 00 10 AA 0A 1A 00 10 06 0D 1F 01 0E 01 04 00 AA AA 67
//            51 10 00 00 00 10 AA 0D 06 00 10 0E 0C 29 00 0E 0B 04 01 BB BB B1
//            51 10 00 00 00 10 AA 00 1E 00 10 06 0D 1C 00 0F 00 07 00 AA AA 56
//            51 10 00 00 00 10 AA 0C 19 00 10 0A 04 0D 00 05 15 13 01 BB BB B9
            if (data.substring(0, 6).contains("064100")) {
                //06 41 00 18 41 50 00 10 00 00 15 02 02
                //06 41 00 18 41 50 00 14 03 43 02 00 55
                char[] chars = data.toCharArray();
                // The value is three hex digits taken in the order 23, 20, 21, divided by 100.
                // Example: digits '2', '1', '5' give "215", which is 533 in hex, so the value is
                // 5.33.
                float glu = Float.valueOf(Integer.parseInt("" + chars[23] + chars[20] + chars[21], 16)) / 100;
                et1.setText(glu + "");
                // This format always posts with bgmclass 5, whatever class button is selected.
                String json = "action=dobgm&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"bgmclass\":\"" + 5 + "\",\"glu\":\"" + glu + "\"}";
                HttpPost(1, json);
                // In auto-check mode, the screen closes after posting once the matched device
                // entry is marked used; onDestroy then dismisses the upload dialog.
                if (Conver.IsAutoCheck && Conver.LeDevices != null
                        && mDeviceID < Conver.LeDevices.size()
                        && Conver.LeDevices.get(mDeviceID).isUsed == 1) {
                    String s = Conver.LeDevices.get(mDeviceID).Des;
                    Conver.LeDevices.get(mDeviceID).Des = s + "";
                    finish();
                }
            } else if (data.contains("534E")) {
                //6、数据类型UUID=0xFFE2 0x534E53000000000027
                //a、测试状态UUID=0xFFE2 0x534E0300010027
                //b、测试结果UUID=0xFFE2 0x534E0400011101270000001901
                //02、测试异常UUID=0xFFE2 0x534E0300020027  只有在发生测试异常的时候接收到这个数据，血糖仪自动关机
                //03、测试缺码或失败UUID=0xFFE2 0x534E060003515343000D51
                //04、血糖计异常UUID=0xFFE2 0x534E0300040027
                //05、开始测试UUID=0xFFE2 0x534E0200050027
                //06、关机UUID=0xFFE2 0x534E020006014E
                //07、已开机UUID=0xFFE2 0x534E0200070027

                String frame = data.substring(data.indexOf("534E") + 4);
                // frame is everything after the first 534E, so the positions below count from
                // there.
                char[] chars = frame.toCharArray();
                // The message kind is taken from the two characters at positions 6 and 7 of frame.
                String ml = "" + chars[6] + chars[7];
                if (ml.equals("01")) {//测试状态
                    // Each waiting frame bumps the counter, so the text shows how many have
                    // arrived.
                    results.setText("等待滴血..." + (waitCount++));
                } else if (ml.equals("02")) {//测试异常
//                    534E0500020000001400关机 AT+CDN + 两字节校验码  AT+CDY + 两字节校验码  AT+STR + 两字节校验码

                    results.setText("血糖计异常!");
                    // Replies with a fixed command on the write characteristic when this kind is
                    // reported.
                    mBleWrapper.WriteHexString(mCharacteristicWrite, "534E0600040B000015");
                } else if (ml.equals("03")) {//测试缺码或失败
//                    534E0500050000001600关机
                    //AT+NSI + 两字节校验码   接收到新的血糖试纸时，要发送这个命令
                    results.setText("滴血符号闪烁");
                    // Sends a fixed command in reply; the code comment above ties it to a new test
                    // strip.
                    mBleWrapper.WriteHexString(mCharacteristicWrite, "534E0800040153494E4F46");
                } else if (ml.equals("04")) {//测试结果
//                    534E0500080000001900关机
                    if (frame.length() > 21) {
                        // Needs positions 18 to 21 of frame, hence the length check. Those four
                        // hex digits are divided by 10. Example: "00C8" is 200, which gives 20.0.
                        float bgm = Float.valueOf(Integer.parseInt("" + chars[18] + chars[19] + chars[20] + chars[21], 16)) / 10;
                        results.setText(bgm + " (mmol/L)");
                        pvss = bgm + " (mmol/L)";
                        et1.setText(bgm + "");
                        String json = "action=dobgm&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"bgmclass\":\"" + bgmtype
                                + "\",\"glu\":\"" + bgm + "\"}";
                        // Unlike the other two formats, this one posts with the bgmclass chosen on
                        // screen.
                        HttpPost(1, json);
                    }
                    // Sent after every result frame, even one too short to parse.
                    mBleWrapper.WriteHexString(mCharacteristicWrite, "534E0600040B020017");
                } else if (ml.equals("05")) {//开始测试
                } else if (ml.equals("06")) {//关机成功 1\2\3\5\6  AT+SPW + 两字节校验码 AT+GPW+两字节校验码
                    //534E020008014E 可忽略 504E503a00 血糖仪开机才需要回复504E503a29BB
                } else if (ml.equals("07")) {//已开机
//                    534E0400061101880001B700
                } else if (ml.equals("08")) {//测试倒计时

                } else if (ml.equals("09")) {//退判
//                    534E0A000C0200000000019E54524950000000000000

                } else if (ml.equals("0A")) {//开始测试命令，倒计时中
                    Log.e(TAG, "开始测试命令，倒计时中");
                } else if (ml.equals("0B")) {//关机成功  1   AT+CPS + 两字节校验
                    Log.e(TAG, "关机成功");
                } else if (ml.equals("0C")) {//读取存储在血糖仪里的测试结果

                }
            } else if ((bytes[0] & 0xFF) == 0x51) {

                if ((bytes[1] & 0xFF) == 0x11) {
                    results.setText("请滴血");
                } else if ((bytes[1] & 0xFF) == 0x12) {
                    // Shows byte 4 as an unsigned number.
                    results.setText(String.valueOf(bytes[4] & 0xFF));
                } else if ((bytes[1] & 0xFF) == 0x21) {
                    // Bytes 8 and 9 form a big-endian 16-bit value, which is divided by 18.2.
                    // Example: 0x00 and 0x5B give 91, and 91 / 18.2 is 5.0.
                    float glu = (float) (((bytes[8] & 0xFF) * 256 + (bytes[9] & 0xFF)) / 18.2);
                    et1.setText(glu + "");
                    String json = "action=dobgm&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"bgmclass\":\"" + 5 + "\",\"glu\":\"" + glu + "\"}";
                    HttpPost(1, json);
                    if (Conver.IsAutoCheck && Conver.LeDevices != null
                            && mDeviceID < Conver.LeDevices.size()
                            && Conver.LeDevices.get(mDeviceID).isUsed == 1) {
                        String s = Conver.LeDevices.get(mDeviceID).Des;
                        Conver.LeDevices.get(mDeviceID).Des = s + "";
                        finish();
                    }

                }
            }
        }
    }

    /**
     * t is the sign echoed back to uiNetReturnData; every call in this class passes 1. With no
     * network, only a toast is shown and nothing is queued.
     */
    public void HttpPost(int t, String json)

    {
        //判断网络情况
        if (MyNet.Available()) {
            // A new dialog is made on every call, so the field holds only the latest one; the one
            // before is dismissed first.
            if (dialog != null) dialog.dismiss();
            // The dialog stays up until uiNetReturnData case 1 dismisses it.
            dialog = new LoadingDialog(this, getResources().getString(R.string.data_Upload));
            dialog.show();
            MyNet.Post(json, t);//int t连接标记

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {

    }

    @Override
    public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                results.setText(R.string.connected);
                Log.e("test", "连接到设备成功");
                // Scanning is stopped once a link is up, and is restarted on disconnect.
                BluetoothScan.Stop();
            }
        });
    }

    @Override
    public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                results.setText(R.string.disconnected);
                Log.e("test", "设备断开");
                BluetoothScan.Start();
                // Clearing the address lets the next ConBlue tick pick a device again.
                mDeviceAddress = "";
            }
        });
    }

    @Override
    public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new discovery restarts the notification sequence from the first
                // characteristic.
                nownotfi = 0;
                mCharacteristics.clear();
                mBTServices = null;
                for (BluetoothGattService service : mBleWrapper.getCachedServices()) {
                    // The chosen service was reset above, so a repeat discovery chooses it again.
                    if (mBTServices == null || !mBTServices.equals(service)) {
                        String uuid = service.getUuid().toString();
                        if (service != null && uuid.contains("0000ffe0-0000-1000-8000")) {
                            mBTServices = service;
                            mBleWrapper.getCharacteristicsForService(mBTServices);

                            // Both lookups use the same UUID: the first adds it to
                            // mCharacteristics only if it can notify, and the second takes it as
                            // the write target only if it is writable.
                            setDevUUID(
                                    "0000ffe1-0000-1000-8000-00805f9b34fb", //血糖仪返回数据UUID
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                            setDevUUID(
                                    "0000ffe1-0000-1000-8000-00805f9b34fb", //发送测量命令给血糖仪UUID
                                    BluetoothGattCharacteristic.PROPERTY_WRITE);
                            // This branch alone sets a pass, so only ffe0 devices get a command
                            // once the notifications are set up.
                            bluetoothPass = "AA5504B10000B5";
                            SetNotfi();
                            break;
                        } else if (service != null && uuid.contains("0000fc00-0000-1000-8000")) {
                            mBTServices = service;
                            mBleWrapper.getCharacteristicsForService(mBTServices);

                            setDevUUID(
                                    "0000fca1-0000-1000-8000-00805f9b34fb", //血糖仪返回数据UUID
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                            // fc00 devices get a notify characteristic only, and an empty pass, so
                            // SetNotfi writes nothing at the end.
                            bluetoothPass = "";
                            SetNotfi();
                            break;
                        } else {
                            System.out.println("uuid:" + uuid);
                        }
                    }
                }
            }

            // Looks up the characteristic by UUID in the chosen service and keeps it only when its
            // property bits allow the requested use. Otherwise the lists are left as they were.
            private void setDevUUID(String string, int chartype) {
                BluetoothGattCharacteristic temch;
                if (chartype != BluetoothGattCharacteristic.PROPERTY_WRITE) {
                    temch = mBTServices.getCharacteristic(UUID
                            .fromString(string));
                    int props = temch.getProperties();
                    if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        mCharacteristics.add(temch);
                } else {
                    temch = mBTServices.getCharacteristic(UUID
                            .fromString(string));
                    int props = temch.getProperties();
                    if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                            || (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                        mCharacteristicWrite = temch;
                }
            }
        });

    }

    @Override
    public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, List<BluetoothGattCharacteristic> chars) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Diagnostic only: for each characteristic not already chosen, it logs the UUID
                // with its property names, e.g. "[PROPERTY_READ][PROPERTY_NOTIFY]".
                for (BluetoothGattCharacteristic ch : chars) {
                    if (!mCharacteristics.contains(ch)) {
                        String uiCharacteristicForServicetem = "";
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_BROADCAST]";
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_READ]";
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_WRITE_NO_RESPONSE]";
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_WRITE]";
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_NOTIFY]";
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_INDICATE]";
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_SIGNED_WRITE]";
                        }
                        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
                            uiCharacteristicForServicetem += "[PROPERTY_EXTENDED_PROPS]";
                        }
                        Log.e("ch.getUuid():", "" + ch.getUuid().toString() + ":" + uiCharacteristicForServicetem);
                    }

                }

            }

        });
    }

    @Override
    public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        // Runs on the calling thread, not through runOnUiThread, and just resets the two tracking
        // fields.
        mLastUpdateTime = "-";
        mNotificationEnabled = false;

    }

    @Override
    public void uiNewValueForCharacteristic(final BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
                                            final BluetoothGattCharacteristic characteristic, final String strValue, final int intValue, final byte[] rawValue,
                                            final String timestamp) {
        // Before any characteristic is chosen, values are dropped here without hopping threads.
        if (mCharacteristics.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newValueForCharacteristic(characteristic, strValue, intValue, rawValue, timestamp);
                }
            });
        }
    }

    @Override
    public void uiGotNotification(final BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
                                  final BluetoothGattCharacteristic ch) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This only sets the flag when the characteristic is one of the chosen ones;
                // nothing else in this class reads it.
                setNotificationEnabledForService(ch);
            }
        });
    }

    @Override
    public void uiSuccessfulWrite(final BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
                                  final BluetoothGattCharacteristic ch, final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void uiFailedWrite(final BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
                              final BluetoothGattCharacteristic ch, final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void uiNewRssiAvailable(final BluetoothGatt gatt, final BluetoothDevice device, final int rssi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceRSSI = rssi + " db";
            }
        });
    }

    public void newValueForCharacteristic(BluetoothGattCharacteristic ch, String strVal, int intVal,
                                          byte[] rawValue, final String timestamp) {
        // The contains check filters out values from characteristics this screen did not subscribe
        // to.
        if (mCharacteristics.contains(ch)) {
            displayData(strVal);
            mLastUpdateTime = timestamp;
            // A null timestamp is stored as empty text.
            if (mLastUpdateTime == null)
                mLastUpdateTime = "";

        }
    }

    public void setNotificationEnabledForService(BluetoothGattCharacteristic ch) {
        if (mCharacteristics.contains(ch)) {
            if (mNotificationEnabled == false) {
                mNotificationEnabled = true;
            }

        }

    }

    @Override
    public void uiNotificationForCharacteristicSuccess(UUID uuid, int status) {
        // Each confirmed subscription triggers the next step, which chains SetNotfi through the
        // whole list.
        SetNotfi();
    }

    /**
     * Advances one step per call. Example with one characteristic: the first call moves nownotfi
     * to 1 and enables index 0. The success callback moves it to 2, which equals size plus one, so
     * the pass is written if it is non-empty. Any later call fails the size test and does nothing.
     * With an empty list, nothing is enabled and no pass is written.
     */
    public void SetNotfi() {
        if (mCharacteristics.size() > 0 && nownotfi <= mCharacteristics.size()) {
            nownotfi++;
            // nownotfi - 1 is the index of the characteristic handled by this call.
            if (nownotfi - 1 < mCharacteristics.size())
                mBleWrapper.setNotificationForCharacteristic(mCharacteristics.get(nownotfi - 1), true);
            else if (nownotfi - 1 == mCharacteristics.size()) {
                if (bluetoothPass.length() > 0) {
                    mBleWrapper.WriteHexString(mCharacteristicWrite, bluetoothPass);
                }
            }
        }
    }

    @Override
    public void uiNetReturnData(String tUrl, String tData, int tSign) {//返回 URL 请求标识 标记
        //每次网络请求都会返回数据，用request判断是那一个连接返回的数据，执行不同操作
        switch (tSign) {
            // Builds id/type/text rows for MyAdapter from the "data" array; no HttpPost call in
            // this class uses sign 0.
            case 0:
                try {

                    JSONObject jsonObject = new JSONObject(tData);
                    if (jsonObject.getString("result").equals("success")) {
                        JSONArray numberList = jsonObject.getJSONArray("data");
                        if (numberList != null && !numberList.equals("")) {
                            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                            for (int i = 0; i < numberList.length(); i++) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("id", numberList.getJSONObject(i).getString("id"));
                                map.put("type", "bgm");
                                map.put("text", numberList.getJSONObject(i).getString("glu") + " (mmol/L)");
                                list.add(map);
                            }
                            listdata = (ListView) findViewById(R.id.listdata);
                            adapter = new MyAdapter(this, list, listdata);
                            listdata.setAdapter(adapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Success, failure and a JSON parse error each close the upload dialog, and each shows
            // its own toast.
            case 1:
                try {
                    JSONObject jo = new JSONObject(tData);
                    String res = jo.getString("result");
                    System.out.println("res:" + res);

                    if (res.equals("success")) {

                        dialog.hide();
                        dialog.dismiss();
                        Toast.makeText(this, R.string.data_Upload_succeed, Toast.LENGTH_LONG).show();

                    } else {
                        dialog.hide();
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_Upload_fault), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    dialog.hide();
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_Upload_fault), Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                }
        }
    }


}
