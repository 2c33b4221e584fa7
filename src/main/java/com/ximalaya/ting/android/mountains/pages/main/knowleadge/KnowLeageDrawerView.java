/*
 * Shows a drawer panel with two summary counts and a scrolling list of study records grouped under
 * year headers. Callers push the counts as preformatted strings and hand the records to
 * setListData, which copies them into a shared list and fills in each record's date label and
 * year. The inner adapter reads that same list directly, so rows always reflect the latest
 * setListData call. Tapping a row logs a trace event and then either shows an error toast for an
 * offline course or opens the course through a view intent.
 */
package com.ximalaya.ting.android.mountains.pages.main.knowleadge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.pages.main.knowleadge.models.RecordModel;
import com.ximalaya.ting.android.mountains.utils.DateUtils;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;
import com.ximalaya.ting.android.mountains.widgets.CustomFontText;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class KnowLeageDrawerView extends LinearLayout {
    private CustomFontText studyCompleteTv;
    private TextView studyingTv;
    private FrameLayout closeDrawer;
    private RecyclerView drawerRv;
    private DrawerAdapter drawerAdapter;
    /**
     * Owned by this view and read by DrawerAdapter without its own copy; only setListData changes
     * it, and the adapter is notified afterwards.
     */
    private List<RecordModel.StudyRecordsBean> mData = new ArrayList<>();


    public KnowLeageDrawerView(Context context) {
        this(context, null);
    }

    public KnowLeageDrawerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KnowLeageDrawerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_main_drawer, this);

        studyCompleteTv = findViewById(R.id.study_complete_tv);
        studyingTv = findViewById(R.id.studying_tv);
        closeDrawer = findViewById(R.id.close_drawer);
        drawerRv = findViewById(R.id.drawer_rv);
        // The context must be an Activity, because the adapter starts activities from row clicks;
        // any other context type fails this cast with a ClassCastException.
        drawerAdapter = new DrawerAdapter((Activity) context);
        drawerRv.setLayoutManager(new LinearLayoutManager(context));
        drawerRv.setAdapter(drawerAdapter);

        // Setting a listener, even a null one, marks the view clickable, so taps on empty drawer
        // space are consumed here instead of reaching views underneath.
        setOnClickListener(null);
    }

    public void setCompleteNumbers(String str) {
        studyCompleteTv.setText(str);
    }

    public void setStudyingNumbers(String str) {
        studyingTv.setText(str);
    }

    /**
     * Replaces the whole list rather than appending, so passing an empty list clears the drawer.
     */
    public void setListData(List<RecordModel.StudyRecordsBean> dataBeans) {
        mData.clear();
        mData.addAll(dataBeans);

        for (RecordModel.StudyRecordsBean bean : mData) {
            // The last study time is parsed from a string as epoch milliseconds; a null or
            // non-numeric value throws and stops the update before the adapter is notified.
            long time = Long.valueOf(bean.getLastStudyTime());
            // Date labels are worked out once here instead of on every bind: today and yesterday
            // get fixed words, and older records get a formatted date.
            if (DateUtils.isToday(time)) {
                bean.setDate("今天");
            } else if (DateUtils.isYesterday(time)) {
                bean.setDate("昨天");
            } else {
                bean.setDate(DateUtils.getDate(time));
            }

            // The year is stored on every record because onBindViewHolder compares it with the
            // previous row to decide where a header goes.
            bean.setYear(DateUtils.getYear(time));
        }

        drawerAdapter.notifyDataSetChanged();
    }

    class DrawerAdapter extends RecyclerView.Adapter<VH> {

        final Activity activity;

        private DrawerAdapter(Activity activity) {
            this.activity = activity;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_drawer_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            RecordModel.StudyRecordsBean bean = mData.get(position);
            // The year header appears only on the first record of a year, and never for the current year
            if (position == 0 || !bean.getYear().equals(mData.get(position - 1).getYear())) {
                holder.itemDrawerYearTitle.setText(bean.getYear());
                if (DateUtils.isThisYear(Long.valueOf(bean.getLastStudyTime()))) {
                    holder.itemDrawerYearTitle.setVisibility(View.GONE);
                } else {
                    holder.itemDrawerYearTitle.setVisibility(View.VISIBLE);
                }
            } else {
                holder.itemDrawerYearTitle.setVisibility(View.GONE);
            }
            // A status of 0 marks an offline course. Each branch sets every affected view both
            // ways, so a recycled holder never keeps state from an earlier row.
            if (bean.getStatus() == 0) {
                holder.offLineImg.setVisibility(View.VISIBLE);
                holder.itemDrawerClassContinue.setVisibility(View.GONE);
                holder.itemDrawerClassName.setTextColor(ContextCompat.getColor(getContext(), R.color.color_999999));
            } else {
                holder.offLineImg.setVisibility(View.GONE);
                holder.itemDrawerClassContinue.setVisibility(View.VISIBLE);
                holder.itemDrawerClassName.setTextColor(ContextCompat.getColor(getContext(), R.color.color_252525));
            }
            holder.itemDrawerClassName.setText(bean.getTitle());
            holder.itemDrawerHasNew.setVisibility(bean.isHasNew() ? View.VISIBLE : View.GONE);
            holder.itemDrawerDateTitle.setText(bean.getDate());
            holder.itemDrawerClassContinue.setText(bean.isHasDone() ? "完成学习" : "继续学习");
            holder.itemDrawerClassContinue.setTextColor(ContextCompat.getColor(getContext(), bean.isHasDone() ? R.color.color_c2c2c2 : R.color.color_EA6347));
            // A fresh hierarchy with 10-pixel corner radii is built on every bind and replaces
            // whatever the recycled image view held before.
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setCornersRadii(10f, 10f, 10f, 10f);
            com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(getContext().getResources())
                    .build();
            hierarchy.setRoundingParams(roundingParams);
            holder.itemDrawerClassImg.setHierarchy(hierarchy);
            holder.itemDrawerClassImg.setImageURI(bean.getCoverPath());
            // Finished courses show their lesson count, while unfinished ones show a percentage;
            // for example, a progress rate of 40 shows as 40% learned.
            holder.itemDrawerClassProgress.setText(bean.isHasDone() ? "" + bean.getCourseNum() + "课时" : "已学习" + bean.getProgressRate() + "%");
            // A new listener is made on every bind. It holds the bean for this position, which
            // keeps clicks tied to the row currently shown.
            holder.itemView.setOnClickListener(new ItemClickListener(bean));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        private class ItemClickListener implements OnClickListener {

            final RecordModel.StudyRecordsBean bean;

            ItemClickListener(RecordModel.StudyRecordsBean bean) {
                this.bean = bean;
            }

            @Override
            public void onClick(View v) {
                // The trace event is sent before the status check, so taps on offline courses are
                // logged too.
                TraceUtils.click("3831", "historyCourse", "button", String.valueOf(bean.getCourseId()));
                if (bean.getStatus() == 0) {
                    CustomToast.showErrorToast("该课程已下架。", 0);
                    return;
                }
                // Builds an app deep-link that carries the course id, and opens it with an
                // ACTION_VIEW intent from the Activity given to the adapter.
                String localUrl = "qting://open?msg_type=14&bundle=courseDetail&id=" + bean.getCourseId();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(localUrl));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Looks up each child view once when a row is created, so binding only sets values on views it
     * already holds.
     */
    class VH extends RecyclerView.ViewHolder {
        private TextView itemDrawerYearTitle;
        private TextView itemDrawerDateTitle;
        private SimpleDraweeView itemDrawerClassImg;
        private TextView itemDrawerClassName;
        private TextView itemDrawerClassProgress;
        private TextView itemDrawerClassContinue;
        private TextView itemDrawerHasNew;
        private ImageView offLineImg;

        public VH(View itemView) {
            super(itemView);
            itemDrawerYearTitle = itemView.findViewById(R.id.item_drawer_year_title);
            itemDrawerClassImg = itemView.findViewById(R.id.item_drawer_class_img);
            itemDrawerClassName = itemView.findViewById(R.id.item_drawer_class_name);
            itemDrawerClassProgress = itemView.findViewById(R.id.item_drawer_class_progress);
            itemDrawerClassContinue = itemView.findViewById(R.id.item_drawer_class_continue);
            itemDrawerDateTitle = itemView.findViewById(R.id.item_drawer_date_title);
            itemDrawerHasNew = itemView.findViewById(R.id.item_drawer_has_new);
            offLineImg = itemView.findViewById(R.id.off_line_img);
        }
    }
}
