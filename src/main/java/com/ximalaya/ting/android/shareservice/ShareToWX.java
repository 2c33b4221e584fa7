/*
 * Shares a WeChat message built from a WXShareModel to either a chat or Moments through the WeChat
 * SDK. doShare turns the model into an SDK media object with parseWxMediaObject, checks that
 * WeChat is installed, fills a SendMessageToWX.Req, and then sends it. The result comes back later
 * through an observer registered on WXAuthCodeObservable under the request's transaction string.
 * That observer reports the outcome through shareSuccess or shareFail. Failures use code 6, and a
 * user cancel uses code 2.
 */
package com.ximalaya.ting.android.shareservice;

import android.app.Activity;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ximalaya.ting.android.shareservice.base.IShareDstType;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;
import com.ximalaya.ting.android.wxcallback.wxsharelogin.Constants;
import com.ximalaya.ting.android.wxcallback.wxsharelogin.WXAuthCodeObservable;
import com.ximalaya.ting.android.wxcallback.wxsharelogin.WXShareAuthObserver;

public class ShareToWX extends AbstractShareType{

	public ShareToWX(IShareDstType.IShareTypeEnum shareTypeEnum) {
		super(shareTypeEnum);
	}

	@Override
	public void doShare(Activity activity){
		// The cast requires the model set on the parent to be a WXShareModel; any other model type
		// throws ClassCastException here.
		final ShareModel.WXShareModel shareModel = (ShareModel.WXShareModel) this.shareModel;
		final WXMediaMessage.IMediaObject mediaObject = parseWxMediaObject(shareModel);
		// A content type that parseWxMediaObject does not map gives null, which is reported as
		// unsupported before any SDK call is made.
		if (mediaObject == null ){
			shareFail(new ShareFailMsg(6, "暂时不支持此类型的分享！"));
			return;
		}

		final IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(),
				Constants.WEIXIN_APP_ID, false);
		api.registerApp(Constants.WEIXIN_APP_ID);
		// Defaults to true, so if isWXAppInstalled throws, the share still goes ahead instead of
		// reporting that WeChat is missing.
		boolean isInstallWx = true ;
		try {
			isInstallWx = api.isWXAppInstalled();
		} catch (Exception e){
			e.printStackTrace();
		}

		if (!isInstallWx){
			shareFail(new ShareFailMsg(6, "请安装微信"));
			return ;
		}

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = mediaObject;
		msg.title = shareModel.getTitle();
		msg.thumbData = shareModel.getThumbData();
		msg.description = shareModel.getDescription();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		
		// A destType of 0 targets a chat and any other value targets Moments. The transaction "0"
		// or "1" is also the key the result observer below is registered with.
		if (shareModel.getDestType() == 0){
			req.scene = SendMessageToWX.Req.WXSceneSession;
			req.transaction = "0";
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			req.transaction = "1";
		}

		// 注册分享结果监听，按transaction区分
		WXAuthCodeObservable.getInstance().registerObserver(new WXShareAuthObserver(req.transaction) {
			@Override
			public void onResult(boolean success, String code, int errorCode) {

				// A successful response is reported as a share success whatever code it carries.
				if (success) {
					ShareToWX.this.shareSuccess();
				} else {
					try {
                        // On failure, first checks whether the installed WeChat supports the SDK's
                        // API level; if it is lower, reports an outdated version and stops. If the
                        // check throws, the code falls through to the generic mapping below.
                        if (api.getWXAppSupportAPI() < Build.SDK_INT){
                            ShareToWX.this.shareFail(new ShareFailMsg(6, "微信版本过低"));
                            return ;
                        }
                    } catch (Exception e){
					    e.printStackTrace();
                    }

					// A user cancel maps to code 2; anything else maps to code 6, with the
					// returned code string as the message when it is not null.
					ShareFailMsg failMsg = errorCode == BaseResp.ErrCode.ERR_USER_CANCEL ?
							new ShareFailMsg(2, "分享取消") :
							new ShareFailMsg(6, code == null? "分享失败，请稍后尝试！" : code);
					ShareToWX.this.shareFail(failMsg);
				}
			}
		});

		// The observer is registered before sending so that it is already in place when the
		// response arrives; sendReq returning false is reported immediately as a failure.
		if (!api.sendReq(req)){
			shareFail(new ShareFailMsg(6, "分享失败，请稍后尝试！"));
		}
	}

	/**
	 * Picks the SDK object by content type: music gets the music page and audio data URLs, web
	 * gets the page URL, image wraps the bitmap, and mini program gets the page URL, user name,
	 * path and type. Any other type returns null.
	 */
	private WXMediaMessage.IMediaObject parseWxMediaObject(ShareModel.WXShareModel shareModel){
		if(shareModel.getShareContentType() == ShareModel.SHARE_CONTENT_MUSIC){
			WXMusicObject musicObject = new WXMusicObject();
			musicObject.musicUrl = shareModel.getMusicUrl();
			musicObject.musicDataUrl = shareModel.getAudioUrl();
			return musicObject;
		}

		if(shareModel.getShareContentType() == ShareModel.SHARE_CONTETN_WEB){
			WXWebpageObject webpageObject = new WXWebpageObject();
			webpageObject.webpageUrl = shareModel.getWebpageUrl();
			return webpageObject;
		}

		if(shareModel.getShareContentType() == ShareModel.SHARE_CONTENT_IMAGE){
			return new WXImageObject(shareModel.getImgBmp());
		}

		if(shareModel.getShareContentType() == ShareModel.SHATE_CONTENT_MINIPROGRAM){
			WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
			// 兼容低版本的网页链接
			miniProgramObj.webpageUrl = shareModel.getWebpageUrl();
			miniProgramObj.userName = shareModel.getUserName();   // 小程序原始id
			miniProgramObj.path =shareModel.getPath();            // 小程序页面路径;
			miniProgramObj.miniprogramType = shareModel.getMiniprogramType();// 正式版:0，测试版:1，体验版:2
			return miniProgramObj;
		}
		return null;
	}

}
