/*
 * Opens the native share panel for Flutter. "openShare" fills a ShareWrapContentModel directly
 * from the call's arguments and replies when ShareManager reports success or failure.
 * "openShareDialog" starts from an empty model. When the user picks a target, the before-invoke
 * listener posts the "params" map and the target name to the share server. It copies the returned
 * title, text, image, link and audio into the model, dispatches the share and sends a signed state
 * check. onActivityResult hands QQ share results back to the QQ SDK listener.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.encryptservice.EncryptUtil;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.share.QQShareHelper;
import com.ximalaya.ting.android.mountains.utils.share.ShareHttpManager;
import com.ximalaya.ting.android.mountains.utils.share.ShareManager;
import com.ximalaya.ting.android.mountains.utils.share.ShareWrapContentModel;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.shareservice.AbstractShareType;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePlugin extends XMMethodChannel.XMMethodCallHandler{
	private static final String NAME = "XMShare";
	public SharePlugin(final PluginRegistry.Registrar registrar) {
		super(registrar);
	}

	@Override
	public void realMethodCall(final MethodCall methodCall, @NonNull final MethodChannel.Result result) {
		switch (methodCall.method){
			case "openShare":
				String title = methodCall.argument("title");
				String content = methodCall.argument("content");
				String imgUrl = methodCall.argument("imageUrl");
				String jumpUrl = methodCall.argument("linkUrl");
				String musicUrl = methodCall.argument("musicUrl");
				String type = methodCall.argument("type");
				String mediaType = methodCall.argument("mediaType");

				// "pannel" arrives as a list and is turned into an array; if it is absent the
				// model's pannel stays null.
				List<String> pannels = (List<String>)methodCall.argument("pannel");
				share(result,title,content,imgUrl,jumpUrl,musicUrl,mediaType,type,pannels == null ? null : pannels.toArray(new String[0]));
				break;

			case "openShareDialog":
				final ShareWrapContentModel contentModel = new ShareWrapContentModel();
				// A one-element array gives the anonymous callbacks a shared mutable flag, so the
				// success path replies at most once even though both onShareSuccess and the
				// server-success branch can reach it.
				final boolean[] replied = new boolean[1];
				final ShareManager shareManager = new ShareManager(registrar.activity(), contentModel, new IShareResultCallBack() {
					@Override
					public void onShareSuccess() {
						CustomToast.showSuccToast("分享成功", 0);
						if (!replied[0]) {
							replied[0] = true;
							result.success(null);
						}
					}

					@Override
					public void onShareFail(ShareFailMsg shareFailMsg) {
						CustomToast.showErrorToast(shareFailMsg.getErrorMsg(), 0);
						if (!replied[0]) {
							replied[0] = true;
							result.error(String.valueOf(shareFailMsg.getErrorCode()),shareFailMsg.getErrorMsg(),null);
						}
					}
				});
				// Runs once a target is chosen but before anything is sent, so the model is still
				// empty here and is filled from the server response.
				shareManager.setOnShareBeforeInvokeListener(new ShareManager.OnShareBeforeInvokeListener() {
					@Override
					public void invoke(final AbstractShareType shareType) {
						//构建分享数据
						final Map<String,String> share = methodCall.argument("params");
						share.put("tpName",shareType.getEnName());
						final ShareHttpManager httpManager = new ShareHttpManager();
						httpManager.share(share, new HttpFactory.Callback() {
							@Override
							public void onError(Exception e) {
								result.error("-1",e.getMessage(),null);
							}

							@Override
							public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
								if (response != null){
									// Only an HTTP 200 body is parsed; any other status replies
									// with the status code as the error code, and a null response
									// sends no reply.
									if (response.getStatusCode() == 200){
										String responseString = new String(response.getRawData());
										try {
											JSONObject jsonObject = new JSONObject(responseString);
											// optInt returns 0 for a missing "ret", so a body
											// without that key is treated as success.
											if (jsonObject.optInt("ret") != 0){
												//失败
												result.error("-1",jsonObject.optString("msg"),null);
											}else {
												String title = jsonObject.optString("title");
												String subTitle = jsonObject.optString("subTitle");
												String desc = jsonObject.optString("content");
												String jmpUrl = jsonObject.optString("url");
												String picUrl = jsonObject.optString("picUrl");
												String audioUrl = jsonObject.optString("audioUrl");
												String rowKey = jsonObject.optString("rowKey");

												contentModel.title = title;
												contentModel.content = desc;
												contentModel.imageUrl = picUrl;
												contentModel.url = TextUtils.isEmpty(jmpUrl) ? "http://www.share.example" : jmpUrl;
												contentModel.mediaType = "link";
												contentModel.musicUrl = audioUrl;
												// The model is filled before dispatching, so the
												// chosen target receives the server-provided content
												// rather than an empty model.
												shareManager.originDispatchShareDstType(shareType);
												share.put("rowKey",rowKey);
												share.put("shareStatus","0");
												share.put("content",desc);
												// The signature is computed after rowKey,
												// shareStatus and content are added, so it covers
												// them; a key added after this line would not be
												// signed.
												String signature = EncryptUtil.getInstance(registrar.activity()).getCommonSignature(registrar.activity(),share);
												share.put("signature",signature);
												//检查接口状态
												httpManager.checkState(share);
												if (!replied[0]) {
													replied[0] = true;
													result.success(null);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
											result.error("-1","json error",null);
										}

									}else {
										result.error(String.valueOf(response.getStatusCode()),"网络异常",null);
									}

								}
							}
						});
					}
				});
				shareManager.share();
				break;
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// request codes used by the QQ SDK
		if (requestCode == 10103 || requestCode == 10104){
			IUiListener qqShareListener = QQShareHelper.getIUiListener();
			// With no pending QQ listener the result is still consumed, just not dispatched
			// anywhere.
			if (qqShareListener != null){
				Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
			}
			return true;
		}
		return super.onActivityResult(requestCode, resultCode, data);
	}

	private void share(@NonNull final MethodChannel.Result result, String title, String content, String imgUrl, String jumpUrl, String musicUrl, String mediaType, String type, String[] pannels){
		final ShareWrapContentModel contentModel = new ShareWrapContentModel();
		contentModel.title = title;
		contentModel.content = content;
		contentModel.imageUrl = imgUrl;
		contentModel.url = TextUtils.isEmpty(jumpUrl) ? "http://www.share.example" : jumpUrl;
		contentModel.type = type;
		// Unlike the dialog flow, mediaType defaults to "link" only when empty, and no replied
		// flag guards the callbacks below, so each callback replies directly.
		contentModel.mediaType = TextUtils.isEmpty(mediaType) ? "link" : mediaType;
		contentModel.pannel = pannels;
		contentModel.musicUrl = musicUrl;
		ShareManager manager = new ShareManager(registrar.activity(), contentModel, new IShareResultCallBack() {
			@Override
			public void onShareSuccess() {
				result.success(null);
			}

			@Override
			public void onShareFail(ShareFailMsg shareFailMsg) {
				result.error(String.valueOf(shareFailMsg.getErrorCode()),shareFailMsg.getErrorMsg(),null);
			}
		});
		manager.share();
	}

	@Override
	public String getName() {
		return NAME;
	}
}
