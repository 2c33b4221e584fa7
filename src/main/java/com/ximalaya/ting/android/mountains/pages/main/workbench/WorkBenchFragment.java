package com.ximalaya.ting.android.mountains.pages.main.workbench;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.base.BaseFragment;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchModule;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.trace.PageTrace;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;
import com.ximalaya.ting.android.mountains.widgets.CustomFontText;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The class is the IWorkBenchView implementation and also the single click listener for every
 * tappable header item and module entry.
 */
@PageTrace(page = "manageCenter", initId = "3541", exitId = "3542")
public class WorkBenchFragment extends BaseFragment implements View.OnClickListener, IWorkBenchTask.IWorkBenchView{

    private SimpleDraweeView mAvatar;

    /**
     * Animated single-line news ticker; its child TextViews come from the factory installed in
     * initView, which must exist before the first setText.
     */
    private TextSwitcher mNewsIntro;
    private RelativeLayout mNewsLayout;
    private RelativeLayout mUserInfoLayout;
    private RelativeLayout mAlbumManageLayout;
    private RelativeLayout mSoundManageLayout;
    private RelativeLayout mProgramDataLayout;
    private RelativeLayout mFansListLayout;
    private RelativeLayout mFanDataLayout;

    /**
     * Unit labels beside the three count cards; updateViewCounts shows or hides them together with
     * the number they qualify.
     */
    private TextView mAlbumCountUnit;
    private TextView mPlayerCountUnit;
    private TextView mFansCountUnit;
    private TextView mAlbumManage;
    private TextView mSoundManage;
    private TextView mProgramData;
    private TextView mFansList;
    private TextView mFansData;

    private CustomFontText mAlbumSubscrineCount;
    private CustomFontText mFansCount;
    private CustomFontText mAlbumPlayCount;
    private CustomFontText mNickName;

    private SimpleDraweeView mDVAlbumManage;
    private SimpleDraweeView mDVSoundManage;
    private SimpleDraweeView mDVProgramData;
    private SimpleDraweeView mDVFansData;
    private SimpleDraweeView mDVFansList;

    /**
     * Stays null until setPresenter is called; onClick, onResume, onPause and onDestroy
     * dereference it without a check.
     */
    private IWorkBenchTask.IWorkBenchPresenter mPresenter;
    private ImageView mImgLevel;
    private TextView mLevelGrade;
    private TextView mCreditGrade;
    /**
     * msgNotice is the tappable message icon, while mMsgNotice is the separate badge view that
     * handleMessage shows or removes.
     */
    private ImageView msgNotice;
    private View mMsgNotice;
    private ImageView settings;
    private ViewGroup layoutLevel, layoutCredit;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching, because the base class is handed the returned
        // root.
        View view = inflater.inflate(R.layout.fragment_workbench, container, false);
        initView(view);
        // The presenter instance is not stored here; mPresenter is set only when setPresenter is
        // invoked.
        new WorkBenchPresenter(this, new WorkBenchModel());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View view) {
        mAvatar = view.findViewById(R.id.ctv_avatar);
        mNickName = view.findViewById(R.id.tv_wb_nickname);
        mAlbumSubscrineCount = view.findViewById(R.id.tv_wb_album_subscribe);
        mFansCount = view.findViewById(R.id.tv_wb_fans_count);
        mAlbumPlayCount = view.findViewById(R.id.tv_wb_album_playcount);
        mNewsIntro = view.findViewById(R.id.tv_wb_news);
        mNewsLayout = view.findViewById(R.id.rl_wb_news);
        mUserInfoLayout = view.findViewById(R.id.rl_wb_userinfo);
        mAlbumManageLayout = view.findViewById(R.id.rl_wb_album_manage);
        mSoundManageLayout = view.findViewById(R.id.rl_wb_sound_manage);
        mProgramDataLayout = view.findViewById(R.id.rl_wb_program_data);
        mFansListLayout = view.findViewById(R.id.rl_wb_fans_list);
        mFanDataLayout = view.findViewById(R.id.rl_wb_fans_data);

        mFansCountUnit = view.findViewById(R.id.tv_wb_card_fans_count_wan);
        mPlayerCountUnit = view.findViewById(R.id.tv_wb_card_play_count_wan);
        mAlbumCountUnit = view.findViewById(R.id.tv_wb_album_subscribe_count_wan);
        mAlbumManage = view.findViewById(R.id.tv_wb_album_manage);
        mSoundManage = view.findViewById(R.id.tv_wb_sound_manage);
        mProgramData = view.findViewById(R.id.tv_wb_program_data);
        mFansData = view.findViewById(R.id.tv_wb_fans_data);
        mFansList = view.findViewById(R.id.tv_wb_fans_list);

        mDVAlbumManage = view.findViewById(R.id.iv_wb_album_manage);
        mDVSoundManage = view.findViewById(R.id.iv_wb_sound_manage);
        mDVProgramData = view.findViewById(R.id.iv_wb_program_data);
        mDVFansData = view.findViewById(R.id.iv_wb_fans_data);
        mDVFansList = view.findViewById(R.id.iv_wb_fans_list);

        mImgLevel = view.findViewById(R.id.img_level);
        mLevelGrade = view.findViewById(R.id.tv_level);
        mCreditGrade = view.findViewById(R.id.tv_credit);
        settings = view.findViewById(R.id.work_bench_settings);
        msgNotice = view.findViewById(R.id.work_bench_msg);
        mMsgNotice = view.findViewById(R.id.work_bench_msg_notice);

        layoutLevel = view.findViewById(R.id.layout_level);
        layoutCredit = view.findViewById(R.id.layout_credit);

        layoutLevel.setOnClickListener(this);
        layoutCredit.setOnClickListener(this);

        mNewsLayout.setOnClickListener(this);
        mUserInfoLayout.setOnClickListener(this);
        mAlbumManageLayout.setOnClickListener(this);
        mSoundManageLayout.setOnClickListener(this);
        mProgramDataLayout.setOnClickListener(this);
        mFansListLayout.setOnClickListener(this);
        mFanDataLayout.setOnClickListener(this);
        settings.setOnClickListener(this);
        msgNotice.setOnClickListener(this);

        // A TextSwitcher rotates between two children, so the factory is called to build each one
        // with the same 13sp size and colour.
        mNewsIntro.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getActivity());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setTextColor(getContext().getResources().getColor(R.color.color_FF70768A));
                return textView;
            }
        });
        // With these animations each new setText slides the new line in from the bottom while the
        // old one leaves upwards.
        mNewsIntro.setInAnimation(getContext(), R.anim.slide_in_bottom);
        mNewsIntro.setOutAnimation(getContext(), R.anim.slide_out_up);
    }

    @Override
    public void updateNikeName(String data) {
        // Null or empty names are ignored, so the previous nickname stays on screen.
        if (!TextUtils.isEmpty(data)) {
            mNickName.setText(data);
        }
    }

    @Override
    public void updateAvatar(String data) {
        Log.w("hbtest", "updateAvatar: " + data);
        if (!TextUtils.isEmpty(data)) {
            mAvatar.setImageURI(data);
        }
    }

    @Override
    public void updateNewsIntro(String data) {
        if (!TextUtils.isEmpty(data)) {
            Log.e("hbtest", "updateNewsIntro: "+data);
            mNewsIntro.setText(data);
        }
    }

    @Override
    public void updateAlbumDescribe(int count){
        updateViewCounts(mAlbumSubscrineCount, mAlbumCountUnit, count);
    }

    @Override
    public void updateFans(int count) {
        updateViewCounts(mFansCount, mFansCountUnit, count);
    }

    @Override
    public void updatePlayCount(int count) {
        updateViewCounts(mAlbumPlayCount, mPlayerCountUnit, count);
    }

    /**
     * Picks a scale from count and writes the number and unit separately. Counts below 10,000
     * (including negatives) show as-is with the unit INVISIBLE, so its space is kept. From 10,000
     * to under 1,000,000 the value is shown in ten-thousands with one decimal. From 1,000,000 to
     * under 100,000,000 it is rounded to a whole number of ten-thousands. From 100,000,000 up it
     * is shown in hundred-millions with one decimal.
     */
    private void updateViewCounts(final TextView v, TextView unit, int count) {
        final int wangValue = 10000;
        final int yiValue = 10000 * wangValue;
        // Example: 12,345 gives 1.2345, formatted as "1.2" with the ten-thousand unit.
        if (count >= wangValue && count < 100 * wangValue) {
            unit.setVisibility(View.VISIBLE);
            float wanCount = (float) count / (float) wangValue;
            v.setText(formatDouble(wanCount));
            unit.setText("万");
        } else if (count >= 100 * wangValue && count < yiValue) {
            unit.setVisibility(View.VISIBLE);
            unit.setText("万");
            float wanCount = (float) count / (float) wangValue;
            v.setText(String.valueOf(Math.round(wanCount)));

        } else if (count >= yiValue) {
            unit.setVisibility(View.VISIBLE);
            unit.setText("亿");
            float yiCount = (float) count / (float) yiValue;
            v.setText(formatDouble(yiCount));

        } else {
            unit.setVisibility(View.INVISIBLE);
            v.setText(String.valueOf(count));
        }
    }

    /**
     * The "#0.0" pattern always prints exactly one decimal and at least one integer digit, so 0.05
     * becomes "0.1" or "0.0" under DecimalFormat's default half-even rounding, and 3 becomes
     * "3.0".
     */
    private String formatDouble(double d) {
        DecimalFormat decimalFormat = new DecimalFormat("#0.0");
        return decimalFormat.format(d);
    }

    @Override
    public void updateModuleInfo(List<WorkBenchModule> moduleList){
        if(moduleList == null || moduleList.isEmpty()){
            return;
        }
        // The three arrays must stay in the same slot order, since index i selects the layout,
        // title and icon of one entry.
        ViewGroup[] layouts = {mAlbumManageLayout,mSoundManageLayout,mProgramDataLayout,mFansListLayout,mFanDataLayout};
        TextView[] titles = {mAlbumManage, mSoundManage, mProgramData, mFansList, mFansData};
        SimpleDraweeView[] icons = {mDVAlbumManage, mDVSoundManage, mDVProgramData, mDVFansList, mDVFansData};
        for (int i = 0; i < moduleList.size() && i < layouts.length; i++) {
            WorkBenchModule module = moduleList.get(i);
            // A null module leaves that entry untagged, so a tap on it falls back to the numeric
            // type code in toDetail.
            if(module == null){
                continue;
            }
            String title = module.getModuleName();
            String selectIcon = module.getModuleIcon();
            String notSelectIcon = module.getModuleIcon();
            // Empty titles or icon URLs leave the existing title or image in place.
            if (!TextUtils.isEmpty(title)) {
                titles[i].setText(title);
            }
            if (!TextUtils.isEmpty(selectIcon)) {
                icons[i].setImageURI(selectIcon);
            }
            if (!TextUtils.isEmpty(notSelectIcon)) {
                icons[i].setImageURI(notSelectIcon);
            }
            // The tag is read back by toDetail when this entry is tapped.
            layouts[i].setTag(moduleList.get(i));
        }
    }

    /**
     * Hiding and showing the fragment (for example, switching tabs) maps to presenter pause and
     * resume; the null check covers calls before setPresenter.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mPresenter != null) {
            if (!hidden) {
                mPresenter.onResume();
            } else
                mPresenter.onPause();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Each tap records a trace click (except the news line) and then either opens a fixed deep
        // link or delegates to the presenter through toDetail.
        switch (v.getId()) {
            case R.id.rl_wb_userinfo:
                TraceUtils.click("3580", "userInfo", "headPortrait");
                goPage("qting://open?msg_type=3&bundle=rn_setting&routeName=UserInfo");
                break;
            case R.id.rl_wb_news:
                mPresenter.toDetailNews();
                break;
            case R.id.rl_wb_album_manage:
                TraceUtils.click("3668", "worksManage", "albumManage");
                toDetail(v,"1");
                break;
            case R.id.rl_wb_sound_manage:
                TraceUtils.click("3668", "worksManage", "trackManage");
                toDetail(v,"2");
                break;
            case R.id.rl_wb_program_data:
                TraceUtils.click("3668", "worksManage", "worksData");
                toDetail(v,"3");
                break;
            case R.id.rl_wb_fans_list:
                TraceUtils.click("3669", "fansManage", "fansList");
                toDetail(v,"4");
                break;
            case R.id.rl_wb_fans_data:
                TraceUtils.click("3669", "fansManage", "fansData");
                toDetail(v,"5");
                break;
            case R.id.work_bench_settings:
                TraceUtils.click("3583", "userInfo", "set");
                goPage("qting://open?msg_type=3&bundle=rn_setting&routeName=Setting");
                break;
            case R.id.work_bench_msg:
                TraceUtils.click("3584", "userInfo", "message");
                goPage("qting://open?msg_type=3&bundle=rn_message");
                break;
            case R.id.layout_level:
                TraceUtils.click("3581", "userInfo", "myLevel");
                // The host is chosen by Environment.isTest(). It is appended without encoding into
                // the same msg_type=13 link form that goWebView builds.
                String levelDomain = Environment.isTest()?"http://m.test.workbench.example":"http://m.workbench.example";
                goPage("qting://open?msg_type=13&url=" + levelDomain + "/grade-web/views/grade?app=qunfeng");
                break;
            case R.id.layout_credit:
                TraceUtils.click("3582", "userInfo", "creditScore");
                String creditDomain = Environment.isTest()?"http://test.workbench.example":"http://www.workbench.example";
                goPage("qting://open?msg_type=13&url=" + creditDomain + "/credit/h5/violations/ts_1552034052000");
                break;
            default:
                break;
        }
    }

    /**
     * A tag set by updateModuleInfo takes priority. Otherwise the string code "1" to "5" from
     * onClick identifies the entry. A null view does nothing.
     */
    private void toDetail(View view,String type){
        if(view != null){
            Object tag = view.getTag();
            if(tag instanceof WorkBenchModule){
                mPresenter.toModuleDetail((WorkBenchModule)tag);
            }else {
                mPresenter.toModuleDetail(type);
            }
        }
    }

    @Override
    public void goWebView(String url){
        goWebView(url,null);
    }

    @Override
    public void goWebView(String url, Bundle searchParameter) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String pieceUrl = url;
        if (url.startsWith("http") || url.startsWith("https")) {
            pieceUrl = "qting://open?msg_type=13&url=" + URLEncoder.encode(url);
        }
        goPage(pieceUrl, searchParameter);
    }

    @Override
    public void goRNPage(String pageName) {
        goRNPage(pageName,null);
    }

    @Override
    public void goRNPage(String pageName, Bundle searchParameter) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        String pageUrl = "qting://open?msg_type=4&bundle=" + pageName;
        goPage(pageUrl, searchParameter);
    }

    @Override
    public void goPage(String pageUrl) {
        goPage(pageUrl,null);
    }

    /**
     * Opens any URL scheme through an ACTION_VIEW intent, copying the optional bundle into its
     * extras. When called off the main thread, the start is posted to the UI thread through
     * HandleManager. Exceptions from parsing or starting the intent, such as no activity handling
     * the link, are printed instead of propagated.
     */
    @Override
    public void goPage(String pageUrl, Bundle searchParameter) {
        if (!TextUtils.isEmpty(pageUrl)) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                if (searchParameter != null)
                    intent.putExtras(searchParameter);
                if (HandleManager.isMainThread())
                    startActivity(intent);
                else {
                    HandleManager.postOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateLevel(int level){
        // The level row is made visible whenever a value arrives; the text is the localized label,
        // a space, then the number.
        layoutLevel.setVisibility(View.VISIBLE);
        mLevelGrade.setText(getString(R.string.wb_level) +" "+ level);
    }

    @Override
    public void handleMessage(boolean exists){
        // The badge uses GONE rather than INVISIBLE so that it frees its space when there are no
        // messages.
        mMsgNotice.setVisibility(exists?View.VISIBLE:View.GONE);
    }

    @Override
    public void updateLevelImage(int userType, int level){
        // Looks up a drawable named like "v<level>_person" or "v<level>_company" by reflection
        String type = userType <= 1 ?"_person" : "_company";
        // If no drawable with that name exists, the reflection call throws and the image is hidden
        // instead of showing a stale badge.
        try {
            int resId = R.drawable.class.getField("v" + level + type).getInt(null);
            mImgLevel.setVisibility(View.VISIBLE);
            mImgLevel.setBackgroundResource(resId);
        } catch (Exception e) {
            mImgLevel.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateCreditLevel(int level){
        layoutCredit.setVisibility(View.VISIBLE);
        mCreditGrade.setText(getString(R.string.wb_credit) +" "+ level);
    }

    @Override
    public void setPresenter(IWorkBenchTask.IWorkBenchPresenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Loading and error callbacks are accepted from the presenter but have no visible effect on
     * this page.
     */
    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showError(int errorType, int errorCode, String errMsg, View.OnClickListener onClickListener) {

    }

    @Override
    public void hideError() {

    }

    /**
     * Presenter lifecycle calls follow the fragment's own calls, so setPresenter must have run
     * before the fragment first resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }
}
