/*
 * Turns an error sent from Flutter into a Java Throwable and hands it to Bugly's
 * CrashReport.postCatchedException. The argument map holds a message and a trace list. create
 * builds a FlutterException from the message and maps each trace entry through stackTraceElement,
 * so the report shows the Dart frames as its stack. No activity is needed for this handler.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.tencent.bugly.crashreport.CrashReport;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExceptionReportPlugin extends XMMethodChannel.XMMethodCallHandler {

    private static final String NAME = "XMExceptionReport";

    public ExceptionReportPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "reportException": {
                Throwable exception = create((Map<String, Object>) call.arguments);
                CrashReport.postCatchedException(exception);
                result.success(null);
                break;
            }
        }
    }


    public static FlutterException create(Map<String, Object> error) {
        String message = (String) error.get("message");
        List<?> stack = (List<?>) error.get("trace");
        FlutterException flutterException = new FlutterException(message);
        List<StackTraceElement> stackTraceElements = new ArrayList<>();
        // Each trace entry must be a map, and the order of the list becomes the order of the
        // stack, with the top frame first.
        for (Map<String, Object> stackElementMap : (List<Map<String, Object>>) stack) {
            StackTraceElement stackTraceElement = stackTraceElement(stackElementMap);
            stackTraceElements.add(stackTraceElement);
        }

        // setStackTrace replaces the trace captured when the exception was constructed, so the
        // report shows none of this plugin's Java frames.
        flutterException.setStackTrace(stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]));
        return flutterException;
    }

    private static StackTraceElement stackTraceElement(Map<String, Object> stackTrace) {
        // StackTraceElement's constructor rejects a null class or method name, which is why this
        // uses an empty-string fallback; fileName may be null. For example {class: Foo, method:
        // bar, line: 12, library: foo.dart} becomes Foo.bar(foo.dart:12).
        String className = parseStringOrEmpty(stackTrace.get("class"));
        String methodName = parseStringOrEmpty(stackTrace.get("method"));
        Integer lineNumber = (Integer) stackTrace.get("line");
        String fileName = (String) stackTrace.get("library");
        return new StackTraceElement(className, methodName, fileName, lineNumber);
    }

    private static String parseStringOrEmpty(Object value) {
        // Any value that is not a String, including null, becomes "".
        if (value instanceof String) {
            return (String) value;
        } else {
            return "";
        }
    }

    @Override
    public String getName() {
        return NAME;
    }


    /**
     * The message is kept in msg and passed to Throwable, so getMessage() returns it. Equality
     * and hash use msg alone.
     */
    static class FlutterException extends Throwable {
        private String msg;

        public FlutterException(String msg) {
            super(msg);
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FlutterException that = (FlutterException) o;
            return msg.equals(that.msg);
        }

        @Override
        public int hashCode() {
            return msg.hashCode();
        }
    }

}
