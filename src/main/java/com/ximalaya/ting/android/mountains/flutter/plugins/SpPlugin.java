/*
 * Exposes a private SharedPreferences file to Flutter as typed put and get calls, plus reads and
 * writes of the two mobile-data playback switches held by Use4gUtils. put picks the
 * SharedPreferences setter from the runtime type of the value, and get picks the getter from the
 * type of the default. For that reason each getX case passes a default of the matching Java type.
 * Doubles and floats share the float slot, so doubles lose precision.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.Use4gUtils;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StringCodec;

public class SpPlugin extends XMMethodChannel.XMMethodCallHandler{

	public static final String NAME = "XMSpUtils";
	public final BasicMessageChannel<String> channel;
	private final SharedPreferences sharedPreferences;
	public SpPlugin(PluginRegistry.Registrar registrar) {
		super(registrar);
		// Reads the activity, so the plugin can only be built while an activity is attached.
		sharedPreferences = registrar.activity().getSharedPreferences("xm_flutter_sp", Context.MODE_PRIVATE);
		channel = new BasicMessageChannel<>(registrar.messenger(), "xm_flutter_sp_channel", StringCodec.INSTANCE);
	}

	@Override
	public void realMethodCall(MethodCall call, MethodChannel.Result result) {

		switch (call.method){
			case "putInt":
			case "putString":
			case "putDouble":
			case "putLong":
			case "putBoolean":
				// The type is taken from the runtime value, except that putLong stores an int as a
				// long. An unsupported type is silently not stored, yet success is still returned.
				Object value = call.argument("value");
				if ("putLong".equals(call.method) && value instanceof Integer) {
					value = ((Integer) value).longValue();
				}
				put((String)call.argument("key"),value);
				result.success(null);
				break;
			case "getInt":
				// The Integer default selects getInt; reading a key that was stored with another
				// type throws ClassCastException from SharedPreferences.
				result.success(get((String)call.argument("key"),0));
				break;
			case "getLong":
				result.success(get((String)call.argument("key"),0L));
				break;
			case "getString":
				result.success(get((String)call.argument("key"),""));
				break;
			case "getDouble":
				// doubles are stored as floats
				result.success(((Number) get((String)call.argument("key"),0d)).doubleValue());
				break;
			case "getBoolean":
				result.success(get((String)call.argument("key"),false));
				break;

			case "isUse4gPlayMusic":
				// Booleans are reported to Flutter as 1 or 0.
				result.success(Use4gUtils.isUse4gPlayMusic() ? 1 : 0);
				break;
			case "saveUse4gPlayMusic":
				// The arguments are the bare boolean, not a map; the music setter also takes the
				// activity, the video setter does not.
				Use4gUtils.saveUse4gPlayMusic((boolean)call.arguments,registrar.activity());
				result.success(null);
				break;
			case "isUse4gPlayVideo":
				result.success(Use4gUtils.isUse4gPlayVideo() ? 1 : 0);
				break;
			case "saveUse4gPlayVideo":
				Use4gUtils.saveUse4gPlayVideo((boolean)call.arguments);
				result.success(null);
				break;
		}
	}

	/**
	 * Double and Float are narrowed to float, so 3.14159265358979 is stored as about 3.1415927; a
	 * value of any other type, or null, stores nothing.
	 */
	private <T> void put(String key,T value){
		if (value instanceof Integer){
			sharedPreferences.edit().putInt(key,(Integer)value).apply();

		}else if (value instanceof String){
			sharedPreferences.edit().putString(key,(String)value).apply();
		}else if (value instanceof Double || value instanceof Float){
			sharedPreferences.edit().putFloat(key,((Number)value).floatValue()).apply();
		}else if (value instanceof Long){
			sharedPreferences.edit().putLong(key, (Long) value).apply();
		}else if (value instanceof Boolean){
			sharedPreferences.edit().putBoolean(key,(Boolean)value).apply();
		}
	}

	/**
	 * Returns null for a default of an unsupported type, and an absent key yields the given
	 * default.
	 */
	public Object get(String key, Object defaultValue){
		if (defaultValue instanceof Integer){
			return sharedPreferences.getInt(key,(Integer)defaultValue);
		}else if (defaultValue instanceof String){
			return sharedPreferences.getString(key,(String)defaultValue);
		}else if (defaultValue instanceof Long){
			return sharedPreferences.getLong(key, (Long) defaultValue);
		}else if (defaultValue instanceof Double || defaultValue instanceof Float){
			return sharedPreferences.getFloat(key,((Number)defaultValue).floatValue());
		}else if (defaultValue instanceof Boolean){
			return sharedPreferences.getBoolean(key,(Boolean)defaultValue);
		}else {
			return null;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
}
