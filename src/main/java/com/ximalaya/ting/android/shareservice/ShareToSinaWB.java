/*
 * Shares to WB by launching SinaWBShareActivity with the WBShareModel as an intent extra and
 * waiting for the result through a static observable. doShare registers an observer before it
 * starts the activity. When a result is posted to notifyWBShareResult, the observer maps it to
 * shareSuccess or shareFail, and the observable then drops its singleton.
 */
package com.ximalaya.ting.android.shareservice;

import android.app.Activity;
import android.content.Intent;

import com.ximalaya.ting.android.shareservice.base.IShareDstType;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

public class ShareToSinaWB extends AbstractShareType {
    public static final String KEY_WB_SHARE_MODEL = "wb_model";


    public ShareToSinaWB(IShareDstType.IShareTypeEnum shareTypeEnum) {
        super(shareTypeEnum);
    }


    @Override
    protected void doShare(Activity activity) {
        //配置监听器：0 成功，1 失败，其他为取消
        WBShareObservable.getInstance().registerWBShareObserver(new WBShareObserver() {
            @Override
            public void onResult(int shareStatus) {
                // Failure reports code 6 and cancel reports code 2, the same cancel code ShareToQQ
                // uses.
                if (shareStatus == 0){
                    shareSuccess();
                }else if (shareStatus == 1){
                    shareFail(new ShareFailMsg(6,"分享失败！"));
                }else {
                    shareFail(new ShareFailMsg(2,"分享取消！"));
                }
            }
        });
        Intent intent = new Intent(activity, SinaWBShareActivity.class);
        // Requires shareModel to be a WBShareModel, which is sent as a Serializable extra.
        intent.putExtra(KEY_WB_SHARE_MODEL,(ShareModel.WBShareModel) shareModel);
        activity.startActivity(intent);
    }

    /**
     * Holds at most one observer, and registering a new one replaces the previous one.
     */
    static class WBShareObservable{

        private WBShareObserver observer;
        private static WBShareObservable instance;

        public void registerWBShareObserver(WBShareObserver observer){
            this.observer = observer;
        }

        public static WBShareObservable getInstance(){
            if (instance == null){
                instance = new WBShareObservable();
            }
            return instance;
        }

        public void notifyWBShareResult(int result){
            if (observer != null) observer.onResult(result);
            // Clearing the singleton after each result means the next getInstance returns a fresh
            // object with no observer. So every share must register again before its result
            // arrives.
            release();
        }

        private void release(){
            if (instance != null) instance = null;
        }
    }

    private interface WBShareObserver{
        void onResult(int shareStatus);
    }
}
