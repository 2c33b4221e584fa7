/*
 * Keeps the list of share targets and routes each share request to one of them, through a single
 * process-wide instance. The constructor builds five default targets through init. Calling init
 * later with a ResOfferConfig renames or re-icons the shared enum entries and rebuilds the list. A
 * share by English name looks the target up in the list. Then share(IShareDstType, ...) releases
 * the previous target's data, records the new one as current and calls its doShareAction.
 */
package com.ximalaya.ting.android.shareservice;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ximalaya.ting.android.shareservice.base.IShareDstType;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.IShareService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareService implements IShareService {

    /**
     * 服务类需要有上下文
     */
    private Context context;

    /**
     * Runs the default init before marking inited, because init(context, null) returns early once
     * inited is true. After construction, a plain init(context) does nothing.
     */
    private ShareService() {
        if (!inited) {
            init(null);
            inited = true;
        }
    }

    /**
     * The instance is created when SingleHolder is first loaded, on the first getInstance call,
     * and JVM class initialization makes that happen once.
     */
    static class SingleHolder{
        public static ShareService instance = new ShareService();
    }

    public static ShareService getInstance() {
        return SingleHolder.instance;
    }

    /**
     * 标识是否初始化过分享目标类型
     */
    private boolean inited;

    /**
     * The default order is WX circle, WX, WB, QQ, QZone, as built in init. getShareDstTypes hands
     * out this same list, so changes made outside are seen by later lookups.
     */
    private List<AbstractShareType> shareDstTypes = new ArrayList<>();

    private IShareDstType currentShareType;

    @Override
    public void share(IShareDstType dstType, Activity activity, ShareModel contentData,  IShareResultCallBack shareStatusCallBack){
        // Releases the previous target before replacing it, so its held callback data does not
        // outlive the next share. A null dstType still replaces currentShareType but starts
        // nothing.
        releaseShareTypeCallback(currentShareType);//释放上次的
        currentShareType = dstType;
        if (dstType!= null)  dstType.doShareAction(activity,contentData,shareStatusCallBack);

    }


    /**
     * @param dstType 释放对应分享到的目标类型持有的数据（主要与分享回调有关）
     */
    @Override
    public void releaseShareTypeCallback(IShareDstType dstType) {
        if (dstType!=null) dstType.releaseData();
    }


    /**
     * @param typeEnNameStr 分享目标类型的英文名称
     * @param activity 上下文
     * @param contentData 数据
     * @param shareStatusCallBack 回调
     */
    @Override
    public void share(String typeEnNameStr, Activity activity, ShareModel contentData, IShareResultCallBack shareStatusCallBack) {
        if (typeEnNameStr == null) return;
        // Matches by exact English name. When nothing matches and inited is still false, it builds
        // the defaults and retries the lookup.
        AbstractShareType query = queryShareType(typeEnNameStr);
        if (query!=null){
            share(query,activity,contentData,shareStatusCallBack);
        }else {
            if (!inited){
                init(null);
                share(typeEnNameStr,activity,contentData,shareStatusCallBack);
            }
        }

    }

    @Override
    public List<AbstractShareType> getShareDstTypes() {
        return shareDstTypes;
    }

    /**
     * 支持后期动态增加分享类型
     * @param shareDstType 需要去重
     */

    @Override
    public void addShareType(AbstractShareType shareDstType) {
        // Duplicates are judged by AbstractShareType.equals through List.contains.
        if (shareDstTypes.contains(shareDstType)) return;
        shareDstTypes.add(shareDstType);
    }

    /**
     * 只提供获取
     * @return 获取当前的分享目标类型
     */
    public IShareDstType getCurrentShareType() {
        return currentShareType;
    }

    /**
     * 分享目标类型查询
     * @param dstTypeEnName 英文名称
     * @return 不一定有值返回，还需要做判空处理
     */
    @Nullable
    @Override
    public AbstractShareType queryShareType(@NonNull String dstTypeEnName) {
        // A linear scan returns the first target whose getEnName equals the argument, or null when
        // none does.
        AbstractShareType dstType = null;
        for (int i = 0; i < shareDstTypes.size(); i++) {
            if (shareDstTypes.get(i).getEnName().equals(dstTypeEnName)){
                dstType = shareDstTypes.get(i);
                break;
            }
        }
        return dstType;
    }

    @Override
    public void init(Context context) {
        init(context,null);
    }

    /**
     * @param context
     * @param offerConfig 目前主要用于提供分享目标类型的分享名称和图标
     */
    @Override
    public synchronized void init(Context context, ResOfferConfig offerConfig) {
        // Without a config, a second init does nothing. With a config, the list is rebuilt even
        // after initialization.
        if (inited && offerConfig == null) return;

        // Writes titles and icons onto the shared CommonShareType constants, so every holder of
        // those constants sees the change. A null name, or an icon id of 0 or below, keeps the
        // current value.
        if (offerConfig != null) {
            shareDstTypes.clear();
            String nWeixinCircle = offerConfig.getnWeixinCircle();
            if (nWeixinCircle != null) {
                IShareDstType.CommonShareType.TYPE_WX_CIRCLE.setTitle(nWeixinCircle);
            }
            int rWeixinCircle = offerConfig.getrWeixinCircle();
            if (rWeixinCircle > 0) {
                IShareDstType.CommonShareType.TYPE_WX_CIRCLE.setIconResId(rWeixinCircle);
            }

            String nWeixin = offerConfig.getnWeixin();
            if (nWeixin != null) {
                IShareDstType.CommonShareType.TYPE_WX.setTitle(nWeixin);
            }
            int rWeixin = offerConfig.getrWeixin();
            if (rWeixin > 0) {
                IShareDstType.CommonShareType.TYPE_WX.setIconResId(rWeixin);
            }

            String nSina = offerConfig.getnSina();
            if (nSina != null) {
                IShareDstType.CommonShareType.TYPE_SINA_WB.setTitle(nSina);
            }
            int rSina = offerConfig.getrSina();
            if (rSina > 0) {
                IShareDstType.CommonShareType.TYPE_SINA_WB.setIconResId(rSina);
            }

            String nQQ = offerConfig.getnQQ();
            if (nQQ != null) {
                IShareDstType.CommonShareType.TYPE_QQ.setTitle(nQQ);
            }
            int rQQ = offerConfig.getrQQ();
            if (rQQ > 0) {
                IShareDstType.CommonShareType.TYPE_QQ.setIconResId(rQQ);
            }

            String nQQZone = offerConfig.getnQQZone();
            if (nQQZone != null) {
                IShareDstType.CommonShareType.TYPE_QZONE.setTitle(nQQZone);
            }
            int rQQZone = offerConfig.getrQQZone();
            if (rQQZone > 0) {
                IShareDstType.CommonShareType.TYPE_QZONE.setIconResId(rQQZone);
            }
        }

        // Drops everything in the list, including targets added through addShareType, and then
        // builds the five defaults again.
        if (shareDstTypes.size() > 0) shareDstTypes.clear();

        shareDstTypes.add(new ShareToWXCircle(IShareDstType.CommonShareType.TYPE_WX_CIRCLE));
        shareDstTypes.add(new ShareToWX(IShareDstType.CommonShareType.TYPE_WX));
        shareDstTypes.add(new ShareToSinaWB(IShareDstType.CommonShareType.TYPE_SINA_WB));
        shareDstTypes.add(new ShareToQQ(IShareDstType.CommonShareType.TYPE_QQ));
        shareDstTypes.add(new ShareToQZone(IShareDstType.CommonShareType.TYPE_QZONE));
    }

    /**
     * @param shareDstTypes 外部传入需要排序的目标类型
     */
    @Override
    public void sortShareDstType(List<AbstractShareType> shareDstTypes){
        if (shareDstTypes == null) return;
        // Sorts the caller's list in place, nulls first and then by ascending getIndex. For
        // example, indices 3, null, 1 become null, 1, 3.
        Collections.sort(shareDstTypes, new Comparator<AbstractShareType>() {
            @Override
            public int compare(AbstractShareType o1, AbstractShareType o2) {
                if (o1 == null){
                    return (o2 == null) ? 0 : -1;
                }else if (o2 == null){
                    return 1;
                }else {
                    return (o1.getIndex() < o2.getIndex()) ? -1 : ((o1.getIndex() > o2.getIndex()) ? 1 : 0);
                }
            }
        });
    }
}
