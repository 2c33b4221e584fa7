package com.ximalaya.ting.android.hybridview.component;

/**
 * A component package under test, fetched from a debug URL.
 */
public class DebugComponent extends Component {

    public DebugComponent(String id, String url) {
        this.id = id;
        this.url = url;
        this.version = "debug";
    }
}
