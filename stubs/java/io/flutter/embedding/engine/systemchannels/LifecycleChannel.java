// Stand-in for the Flutter engine's LifecycleChannel; the project only names the type.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {
}
