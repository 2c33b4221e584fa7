/*
 * Classifies the device as phone (0), tablet (1) or emulator (2) off the main thread. init stores
 * the context, loads the "detect" native library through the given loader or System.loadLibrary,
 * then calls checkDevice. checkDevice's AsyncTask runs checkFileAndProperty in the background and
 * writes the result to the volatile mDeviceType on the main thread, so getDeviceType returns 1000
 * until then. Each check that decides the result first posts a reason through the optional
 * ILogPoster, so setILogPoster must come before init for those messages to be seen.
 */
package com.ximalaya.ting.android.detect;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public class PhoneGrade {

    private final String TAG = "PhoneGrade";

    private PhoneGrade() {

    }

    public static PhoneGrade getInstance() {
        return PhoneGrade.InnerHolder.sHolder;
    }

    /**
     * Must run before checkDevice, because the background check reads mContext and calls
     * getNativeType, which needs the library loaded here.
     */
    public void init(Context context, ILibLoader loader) {
        mContext = context;
        if (loader != null) {
            loader.loadLib(context, DETECT_LIB_NAME);
        } else {
            System.loadLibrary(DETECT_LIB_NAME);
        }
        checkDevice();
    }

    private Context mContext;

    /**
     * Each call starts a new AsyncTask, and whichever finishes last sets mDeviceType.
     */
    public void checkDevice() {

        (new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPostExecute(Integer rs) {
                mDeviceType = rs.intValue();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return checkFileAndProperty();
            }
        }).execute();

    }


    public native int getNativeType();


    /**
     * Checks run in a fixed order and the first hit wins: a native result of -1 or an
     * emulator-like Build field gives 2, any missing hardware signal gives 1, otherwise 0. A
     * device with emulator Build values and no GPS is therefore reported as 2, not 1.
     */
    private int checkFileAndProperty() {
        if (getNativeType() == -1) {
            notifyError("native find the type");
            return DEVICE_TYPE_VM;
        }
        if (checkBuildField()) {
            return DEVICE_TYPE_VM;
        }
        if (checkSensor()) {
            return DEVICE_TYPE_TABLE;
        }
        return DEVICE_TYPE_PHONE;
    }


    /**
     * Returns true on the first missing signal, so only that one reason is posted; the later
     * checks are skipped.
     */
    private boolean checkSensor() {
        if (TextUtils.isEmpty(getBatteryTemp(mContext))) {
            notifyError("battery temp is null");
            return true;
        }
        if (TextUtils.isEmpty(getBatteryVolt(mContext))) {
            notifyError("battery volt is null");
            return true;
        }
        if (!hasGPSDevice(mContext)) {
            notifyError("no GPS sensor");
            return true;
        }
        if (!hasGravity(mContext)) {
            notifyError("no Gravity sensor");
            return true;
        }
        if (!supportBluetooth()) {
            notifyError("no Bluetooth");
            return true;
        }
        if (!canResolveTelephoneIntent()) {
            notifyError("no canResolveTelephoneIntent");
            return true;
        }

        return false;
    }


    /**
     * FINGERPRINT is lowercased before its substring test; MODEL, MANUFACTURER and PRODUCT use
     * case-sensitive substrings; HARDWARE and BRAND must equal the whole value ignoring case, e.g.
     * BRAND "Generic" matches but "generic_x86" does not.
     */
    private boolean checkBuildField() {
        if (Build.FINGERPRINT.toLowerCase().contains("vbox") || Build.FINGERPRINT.equalsIgnoreCase("sdk")) {
            notifyError("Build.FINGERPRINT " + Build.FINGERPRINT);
            return true;
        }
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")) {
            notifyError("Build.MODEL " + Build.MODEL);
            return true;
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            notifyError("Build.MANUFACTURER " + Build.MANUFACTURER);
            return true;
        }
        if (Build.PRODUCT.contains("google_sdk")) {
            notifyError("Build.PRODUCT " + Build.PRODUCT);
            return true;
        }
        if (Build.HARDWARE.equalsIgnoreCase("goldfish")) {
            notifyError("Build.HARDWARE " + Build.HARDWARE);
            return true;
        }

        if (Build.BRAND.equalsIgnoreCase("generic")) {
            notifyError("Build.BRAND " + Build.BRAND);
            return true;
        }

        return false;
    }

    private ILogPoster mILogPoster;

    public ILogPoster getILogPoster() {
        return mILogPoster;
    }

    public void setILogPoster(ILogPoster logPoster) {
        this.mILogPoster = logPoster;
    }

    /**
     * Drops the message when no poster is set.
     */
    private void notifyError(String info) {
        if (mILogPoster != null)
            mILogPoster.postMessage(info);
    }


    private String getBatteryTemp(Context context) {
        if (context == null)
            return null;
        // A null receiver only returns the last sticky ACTION_BATTERY_CHANGED broadcast, so
        // nothing stays registered.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null)
            return null;
        // -1 stands for an absent extra; only values above 0 give a string, so 0 or absent both
        // yield null and make checkSensor report a tablet.
        int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (temp > 0)
            return String.valueOf(temp);
        return null;
    }

    private String getBatteryVolt(Context context) {
        if (context == null)
            return null;
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null)
            return null;
        int volt = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        if (volt > 0)
            return String.valueOf(volt);
        return null;
    }

    private boolean hasGPSDevice(Context context) {
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null)
            return false;
        List<String> providers = mgr.getAllProviders();
        if (providers == null)
            return false;
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    private boolean hasGravity(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // Scans every sensor for TYPE_GRAVITY; an empty list gives false.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor s : sensors) {
                if (s.getType() == Sensor.TYPE_GRAVITY)
                    return true;
            }
        }
        return false;
    }

    private boolean supportBluetooth() {
        // Having a default adapter is enough; whether Bluetooth is switched on is not checked.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null;
    }

    private boolean canResolveTelephoneIntent() {
        // If the check itself fails, the device is assumed to be able to dial
        boolean can = true;
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("tel:123456"));
            intent.setAction("android.intent.action.DIAL");
            // True when some installed activity handles a DIAL intent for a tel: URI.
            can = intent.resolveActivity(mContext.getPackageManager()) != null;
        } catch (Exception e) {
        }
        return can;
    }

    /**
     * Initial value of mDeviceType, returned by getDeviceType until the background check finishes.
     */
    private static final int DEVICE_TYPE_UNDEFINED = 1000;
    //真机
    private static final int DEVICE_TYPE_PHONE = 0;
    //平板
    private static final int DEVICE_TYPE_TABLE = 1;
    //模拟机
    private static final int DEVICE_TYPE_VM = 2;

    private static final String DETECT_LIB_NAME = "detect";

    /**
     * Class initialization of the holder creates the single instance on the first getInstance
     * call, without explicit locking.
     */
    private static class InnerHolder {
        private static PhoneGrade sHolder = new PhoneGrade();
    }

    /**
     * volatile because onPostExecute writes it on the main thread while getDeviceType may be read
     * from any thread.
     */
    private volatile int mDeviceType = DEVICE_TYPE_UNDEFINED;

    /**
     * @return 0:phone; 1:table; 2:虚拟机
     */
    public int getDeviceType() {

        return this.mDeviceType;
    }
}
