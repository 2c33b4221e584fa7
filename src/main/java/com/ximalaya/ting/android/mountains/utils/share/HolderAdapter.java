/*
 * A list adapter base that inflates a row layout only when no recycled view is offered, keeps a
 * BaseViewHolder in the row's tag and rebinds data on each call. Subclasses supply the layout id,
 * holder creation, binding and the click handler. Inflation and clicks both go through aspect
 * around-advice: a join point and a closure (InflateClosure, OnClickClosure) are built, and the
 * advice runs the closure, which calls back into inflateBody or onClickBody. setClickListener tags
 * clickable views with position, entity and holder so onClick can recover them. Debug builds throw
 * on bad positions or a null list, while release builds just skip the work.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ximalaya.commonaspectj.LayoutInflaterAgent;
import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.opensdk.constants.ConstantsOpenSdk;
import com.ximalaya.ting.android.xmtrace.AutoTraceHelper;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Adapter基类扩展
 */
public abstract class HolderAdapter<T> extends AbstractAdapter<T> implements
        View.OnClickListener {

    /**
     * Static descriptions of the inflate call and the onClick execution, built once in the static
     * initializer before any instance exists and shared by every adapter to create per-call join
     * points.
     */
    private static JoinPoint.StaticPart inflateJoinPoint = null;
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints(){
        // Signature strings list parameter types and names separated by colons, matching
        // inflate(int, ViewGroup, boolean) and onClick(View).
        Factory factory = new Factory("HolderAdapter.java", HolderAdapter.class);
        inflateJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "inflate", "android.view.LayoutInflater", "int:android.view.ViewGroup:boolean", "resource:root:attachToRoot", "", "android.view.View"),34);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.utils.share.HolderAdapter", "android.view.View", "view", "", "void"),96);
    }

    /**
     * 作用于：必须在itemView的setTag上BaseViewHolder的子类
     */
    public static class BaseViewHolder {

    }

    public HolderAdapter(Context context, List<T> data) {
        super(context, data);
    }

    /**
     * 被织入的 inflate 调用的实际执行体
     */
    static final View inflateBody(HolderAdapter adapter, LayoutInflater inflater, int resource, ViewGroup root,
            boolean attachToRoot, JoinPoint joinPoint) {
        // getView always passes attachToRoot as false, so the row comes back unattached and the
        // list adds it to its parent itself.
        return inflater.inflate(resource, root, attachToRoot);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            BaseViewHolder holder = null;
            // A null convertView means there is no recycled row: inflate one, build its holder and
            // store it in the tag. Otherwise the tag must already hold the holder set here
            // earlier.
            if (convertView == null) {
                LayoutInflater inflater = this.layoutInflater;
                int convertViewId = getConvertViewId();
                // The state array order must match the indices InflateClosure reads: 0 adapter, 1
                // inflater, 2 layout id, 3 parent, 4 attachToRoot, 5 join point.
                JoinPoint joinPoint = Factory.makeJP(inflateJoinPoint, this, inflater,
                        new Object[]{Conversions.intObject(convertViewId), parent, Conversions.booleanObject(false)});
                LayoutInflaterAgent agent = LayoutInflaterAgent.getInstance();
                Object[] state = {this, inflater, Conversions.intObject(convertViewId), parent,
                        Conversions.booleanObject(false), joinPoint};
                // The agent's around advice runs the closure, which ends in inflateBody; its
                // Object result is cast back to View.
                convertView = (View) agent.aroundInflate(new InflateClosure(state).linkClosureAndJoinPoint(4112));
                holder = buildHolder(convertView);
                // The tag is set before binding so that later reuse and updateViewItem can read
                // the holder from the row.
                convertView.setTag(holder);
            } else {
                holder = (BaseViewHolder) convertView.getTag();
            }
            // Example: with getCount 3, position 3 is not bound; a debug build throws with the
            // list contents, a release build returns the view unbound.
            if (position < getCount())
                bindViewDatas(holder, (T) getItem(position), position);
            else {
                if (ConstantsOpenSdk.isDebug)
                    throw new RuntimeException(getClass().getName()
                            + " error:getView listData:" + listData
                            + "position:" + position);
            }
            return convertView;
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original throwable unwrapped, so checked exceptions from
            // the advice escape even though getView declares none.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 对列表中某项item进行更新，itemView的tag须为其BaseViewHolder
     */
    @SuppressWarnings("unchecked")
    public void updateViewItem(View itemView, int position) {
        // A null list throws in debug and does nothing in release.
        if (listData == null) {
            if (ConstantsOpenSdk.isDebug) {
                throw new NullPointerException("your listData is Null");
            }
            return;
        }
        // Valid positions are 0 to size - 1; with 5 items, position 5 or -1 is rejected the same
        // way as a null view.
        if (itemView == null || position < 0
                || position > (listData.size() - 1)) {
            if (ConstantsOpenSdk.isDebug) {
                throw new NullPointerException("itemView == null Or position error; position = " + position + " listData size = " + listData.size());
            }
            return;
        }
        // Works only for a row made by getView, whose tag is its holder.
        BaseViewHolder holder = (BaseViewHolder) itemView.getTag();
        bindViewDatas(holder, listData.get(position), position);
    }

    /**
     * Convert View的Id
     */
    public abstract int getConvertViewId();

    /**
     * build holder
     */
    public abstract BaseViewHolder buildHolder(View convertView);

    /**
     * 将数据绑定到UI
     */
    public abstract void bindViewDatas(BaseViewHolder holder, T entity, int position);

    /**
     * 设置客户端点击监听
     */
    public void setClickListener(View targetView, T entity, int position, BaseViewHolder holder) {
        if (targetView == null)
            return;
        // The adapter itself is the listener; the three tags below are read back by onClickBody.
        targetView.setOnClickListener(this);
        targetView.setTag(R.id.framework_view_holder_position, position);
        targetView.setTag(R.id.framework_view_holder_data, entity);
        targetView.setTag(R.id.framework_view_holder, holder);
        AutoTraceHelper.bindData(targetView, entity);
    }

    /**
     * 被织入的 onClick 的实际执行体
     */
    static final void onClickBody(HolderAdapter adapter, View v, JoinPoint joinPoint) {
        // The click aspect is notified with the join point before the subclass handler runs.
        PluginAgent.aspectOf().onClick(joinPoint);
        // Unboxing needs the position tag, so a view that got this adapter as listener without
        // setClickListener fails here with a NullPointerException.
        int position = (Integer) v.getTag(R.id.framework_view_holder_position);
        adapter.onClick(v, v.getTag(R.id.framework_view_holder_data), position, (BaseViewHolder) v.getTag(R.id.framework_view_holder));
    }

    @Override
    public void onClick(View v) {
        try {
            // Same closure pattern as getView; the state order adapter, view, join point matches
            // what OnClickClosure reads.
            JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
            ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
            Object[] state = {this, v, joinPoint};
            aspect.aroundOnClick(new OnClickClosure(state).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public abstract void onClick(View v, T entity, int position, BaseViewHolder holder);

    protected void showToast(String string) {
        // With a null context the message is dropped silently.
        if (context != null) {
            Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 不声明受检异常地重新抛出
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Because E is erased, the cast checks nothing and any Throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (E) thrown;
    }
}
