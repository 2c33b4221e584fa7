/*
 * Drives a Flutter plug-in from outside, as Dart would. run finds the open screen's FlutterView
 * and swaps its messenger's Dart side for a recorder of XMFlutter.* messages. It then sends
 * "listen" on every registered XMFlutter.* channel, encodes the method call with the standard
 * codec and pumps the main looper while the reply and any events arrive. describe and toJson turn
 * the codec envelopes into readable text, and toJava turns the JSON argument into the maps, lists
 * and numbers the codec expects.
 */
package com.ximalaya.ting.android.mountains.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ximalaya.ting.android.mountains.flutter.base.FlutterProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start's "--flutter channel method json": calls a plug-in on the open Flutter screen's
 * messenger as Dart would (listening first on the plug-ins' event channels, "XMFlutter.*"), and
 * prints the reply and the events that come back. json is the call's arguments.
 */
public final class FlutterCommand {
    private FlutterCommand() {
    }

    public static void run(Activity top, String channel, String method, String json, PrintStream out) throws Exception {
        // An XmFlutterActivity supplies its own view; any other activity falls back to the view
        // the provider has cached for it, which may be null.
        FlutterView view = top instanceof XmFlutterActivity ? ((XmFlutterActivity) top).getFlutterView()
                : FlutterProvider.viewProvider().getCacheFlutterView(top);
        if (view == null) {
            out.println("flutter: no Flutter screen is open (" + top.getClass().getName() + ")");
            return;
        }
        FlutterNativeView messenger = view.getFlutterNativeView();
        List<String> events = new ArrayList<>();
        // Replaces where outgoing messages go: only XMFlutter.* messages are kept, as channel plus
        // decoded text, and the reply callback is never called.
        messenger.setDartSide((ch, message, reply) -> {
            if (ch.startsWith("XMFlutter.")) {
                events.add(ch + " " + describe(message));
            }
        });
        // Subscribing first means plug-ins that emit only to a listening stream already have a
        // listener when the call below runs; each listen reply is discarded.
        for (String name : messenger.getChannels()) {
            if (name.startsWith("XMFlutter.")) {
                messenger.handleMessageFromDart(name, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), r -> { });
            }
        }
        // A null json sends a call without arguments. For example "[1, {\"a\": 2.5}]" becomes a
        // List holding 1 and a Map {a=2.5}.
        Object arguments = json == null ? null : toJava(new JSONTokener(json).nextValue());
        List<Object> replies = new ArrayList<>();
        out.println("flutter " + channel + " " + method + " " + json);
        messenger.handleMessageFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), replies::add);
        // Up to 100 rounds of idle plus 50 ms (about 5 s), stopping as soon as the first reply is
        // in.
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Another 10 rounds (about 0.5 s) so that events posted after the reply are collected too.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (replies.isEmpty()) {
            out.println("reply: (none)");
        } else if (replies.get(0) == null) {
            out.println("reply: notImplemented");
        } else {
            out.println("reply: " + describe(replies.get(0)));
        }
        for (String event : events) {
            out.println("event: " + event);
        }
    }

    /**
     * Event channels signal the end of a stream with a null message. Otherwise decodeEnvelope
     * returns a success result, or throws FlutterException for an error envelope, whose code,
     * message and details are printed.
     */
    private static String describe(Object envelope) {
        if (envelope == null) {
            return "end of stream";
        }
        try {
            return "success " + toJson(StandardMethodCodec.INSTANCE.decodeEnvelope(envelope));
        } catch (FlutterException e) {
            return "error " + e.code + " " + e.getMessage() + " " + toJson(e.details);
        }
    }

    private static String toJson(Object value) {
        // Strings are quoted so that a reply of the text null differs from a null value. Other
        // values go through JSONObject.wrap, so maps and lists print as JSON and null prints as
        // null.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }

    /** JSON as Dart's standard codec hands it over: maps, lists, int or long, double, bool, string. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // A Long that fits in an int is narrowed because the codec carries small integers as int.
        // For example 5L becomes 5, while 3000000000L stays a Long.
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        // JSONObject.NULL becomes Java null; Integer, Double, Boolean and String values pass
        // through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
