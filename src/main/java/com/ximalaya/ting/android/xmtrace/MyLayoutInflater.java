/*
 * Wraps a LayoutInflater so that a view inflated from a layout resource id carries the resource's
 * entry name as a tag under R.id.trace_record_layout_file_id. Tagging happens only while tracing
 * is on, meaning XMTraceApi reports debug or auto-trace. The static factories check that first and
 * otherwise hand back the plain platform inflater. Parser-based inflation is delegated untouched
 * to the wrapped inflater; the resource-id overloads open a parser, inflate through it, then set
 * the tag, falling back to the superclass on any exception. cloneInContext wraps the clone again
 * so that derived inflaters keep tagging.
 */
package com.ximalaya.ting.android.xmtrace;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;

public class MyLayoutInflater extends LayoutInflater {
    private LayoutInflater mInflater;

    public static LayoutInflater from(@NonNull Context context) {
        // Every static entry point checks isAutoTrace first, so with tracing off callers get the
        // platform inflater and no tag is written.
        if (!isAutoTrace()) {
            return LayoutInflater.from(context);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        return new MyLayoutInflater(layoutInflater, context);
    }

    public static LayoutInflater from(@NonNull View view) {
        Context context = view.getContext();

        if (!isAutoTrace()) {
            return LayoutInflater.from(context);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        return new MyLayoutInflater(layoutInflater, context);
    }

    /**
     * With tracing off, the given instance is not returned; the result is LayoutInflater.from of
     * its context.
     */
    public static LayoutInflater wrapInflater(@NonNull LayoutInflater layoutInflater) {
        if (!isAutoTrace()) {
            return LayoutInflater.from(layoutInflater.getContext());
        }

        Context context = layoutInflater.getContext();
        return new MyLayoutInflater(layoutInflater, context);
    }

    public static View inflate(Context context, @LayoutRes int layoutId, ViewGroup parent) {
        if (!isAutoTrace()) {
            return View.inflate(context, layoutId, parent);
        }

        // from(context) returns a wrapper here, so the two-argument resource inflate below sets
        // the tag.
        LayoutInflater layoutInflater = from(context);
        return layoutInflater.inflate(layoutId, parent);
    }

    public static View inflate(Context context, @LayoutRes int layoutId, ViewGroup parent, boolean attachToRoot) {
        if (!isAutoTrace()) {
            // The parent supplies layout parameters and the view is attached to it only when
            // attachToRoot is set.
            return LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
        }

        LayoutInflater layoutInflater = from(context);
        return layoutInflater.inflate(layoutId, parent, attachToRoot);
    }

    /**
     * The platform copy constructor takes the original's settings. The original is also kept in
     * mInflater so that parser-based inflation runs through it.
     */
    protected MyLayoutInflater(LayoutInflater original, Context newContext) {
        super(original, newContext);
        mInflater = original;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        //克隆出来的LayoutInflater同样包装为自己的
        return MyLayoutInflater.wrapInflater(mInflater.cloneInContext(newContext));
    }

    /**
     * These parser overloads write no tag; the resource-id overloads call them and then tag the
     * result.
     */
    @Override
    public View inflate(XmlPullParser parser, @Nullable ViewGroup root) {
        return mInflater.inflate(parser, root);
    }

    @Override
    public View inflate(XmlPullParser parser, @Nullable ViewGroup root, boolean attachToRoot) {
        return mInflater.inflate(parser, root, attachToRoot);
    }

    @Override
    public View inflate(@LayoutRes int resource, @Nullable ViewGroup root) {
        // try-with-resources closes the parser whether inflation succeeds or throws.
        try (XmlResourceParser parser = getContext().getResources().getLayout(resource)) {
            View view = inflate(parser, root);
            //需要将资源名 set到tag中
            if (root != null) {
                root.getChildAt(root.getChildCount() - 1).setTag(R.id.trace_record_layout_file_id, getResourceEntryName(getContext(), resource));
            } else {
                view.setTag(R.id.trace_record_layout_file_id, getResourceEntryName(getContext(), resource));
            }
            return view;
        } catch (Exception e) {
            //出错时回退到默认实现
        }
        // Reached after any exception while parsing, inflating or tagging, so the view returned
        // here carries no layout-name tag.
        return super.inflate(resource, root);
    }

    @Override
    public View inflate(@LayoutRes int resource, @Nullable ViewGroup root, boolean attachToRoot) {
        try (XmlResourceParser parser = getContext().getResources().getLayout(resource)) {
            View view = inflate(parser, root, attachToRoot);
            //需要将资源名 set到tag中
            if (attachToRoot && root != null) {
                root.getChildAt(root.getChildCount() - 1).setTag(R.id.trace_record_layout_file_id, getResourceEntryName(getContext(), resource));
            } else {
                view.setTag(R.id.trace_record_layout_file_id, getResourceEntryName(getContext(), resource));
            }
            return view;
        } catch (Exception e) {
            //出错时回退到默认实现
        }
        return super.inflate(resource, root, attachToRoot);
    }

    /**
     * Returns the entry name of the resource, such as "item_card" for R.layout.item_card. On
     * lookup failure it prints the stack trace and returns an empty string, which is still stored
     * as the tag.
     */
    private String getResourceEntryName(Context context, int resourceId) {
        try {
            return context.getResources().getResourceEntryName(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True when XMTraceApi has an instance that reports debug or auto-trace; debug mode turns
     * tagging on even when auto-trace is off.
     */
    private static boolean isAutoTrace() {
        XMTraceApi api = XMTraceApi.getInstance();
        if (api == null) {
            return false;
        }

        if (api.isDebug()) {
            return true;
        }
        if (api.isAutoTrace()) {
            return true;
        }
        return false;
    }
}
