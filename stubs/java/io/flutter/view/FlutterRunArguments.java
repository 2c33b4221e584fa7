// Stand-in for the Flutter engine's io.flutter.view.FlutterRunArguments (v1 embedding).
package io.flutter.view;

public class FlutterRunArguments {
    public String bundlePath;
    public String entrypoint;
}
