/*
 * Shows a pop-up page as a child fragment inside a full-screen dialog. The caller sets the manager
 * and the checking info through the chained setters before showing. onCreateView then asks the
 * manager to build the page from currInfo.showInfo. It keeps the page only if it implements
 * IFireworkPopPage and preToShow() allows it, then places it in the firework_fl container.
 * onActivityCreated stretches the window to the whole screen, the key listener sends back presses
 * to the callback or to dismissal, and onDestroyView removes the child fragments again.
 */
package com.ximalaya.ting.android.firework.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ximalaya.ting.android.firework.FireworkApi;
import com.ximalaya.ting.android.firework.R;
import com.ximalaya.ting.android.firework.base.IFireworkManager;
import com.ximalaya.ting.android.firework.base.IFireworkPopPage;
import com.ximalaya.ting.android.firework.dialog.FireworkBaseDialogFragment;

import java.util.Collection;

public class FireworkDialogFragment extends FireworkBaseDialogFragment implements DialogInterface.OnKeyListener {

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Fragment fireworkFragment;
    private String pageName;
    /**
     * Must be set before the dialog is shown, because onCreateView calls it without a null check.
     */
    private IFireworkManager fireworkManager;
    /**
     * When null, a back press dismisses the dialog; when set, this callback runs instead of the
     * dismissal.
     */
    private OnBackKeyPressed onBackKeyPressed;
    /**
     * Read in onCreateView for its showInfo, so it also has to be set before the dialog is shown.
     */
    private FireworkApi.CheckingInfo currInfo;

    public static FireworkDialogFragment newInstance() {
        return new FireworkDialogFragment();
    }

    public FireworkDialogFragment setFireworkManager(IFireworkManager fireworkManager) {
        this.fireworkManager = fireworkManager;
        return this;
    }

    public FireworkDialogFragment setContentFragment(Fragment fireworkFragment) {
        this.fireworkFragment = fireworkFragment;
        return this;
    }

    public FireworkDialogFragment setCurrInfo(FireworkApi.CheckingInfo currInfo) {
        this.currInfo = currInfo;
        return this;
    }

    public FireworkDialogFragment setOnBackKeyPressed(OnBackKeyPressed onBackKeyPressed) {
        this.onBackKeyPressed = onBackKeyPressed;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.firework_dialog_layout, null);

        // A null inflation result closes the dialog before the manager is asked for anything.
        if (parentView == null) {
            dismiss();
            return null;
        }

        //拉取到了要显示的信息
        //1.先创建类对象
        Fragment fragment = fireworkManager.createPopPage(currInfo.showInfo);
        //类对象是否继承了指定接口/不为null
        if (!(fragment instanceof IFireworkPopPage)) {
            // A null page also fails the instanceof check, so a page the manager cannot build
            // closes the dialog; the inflated view is still returned.
            dismissAllowingStateLoss();
            return parentView;
        }
        //2.判断当前时机是否能显示
        if (!fireworkManager.preToShow()) {
            // The manager can refuse to show at this moment, which likewise closes the dialog
            // without placing a page.
            dismissAllowingStateLoss();
            return parentView;
        }
        // Any fragment passed through setContentFragment is replaced here by the newly built page.
        fireworkFragment = fragment;
        try {
            //利用fragment作为弹框
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.firework_fl, fireworkFragment, IFireworkPopPage.FIREWORK_FRAGMENT_TAG)
                    .addToBackStack("firework_pop")
                    .commitAllowingStateLoss();

            // Runs the commit at once so the page is attached before the view is returned; a
            // failure is only printed and leaves the container empty.
            getChildFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.firework_dialog_style);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside never close the dialog; back presses are handled in onKey rather than by
        // the dialog's own cancel.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);

        dialog.setOnKeyListener(this);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Removes every non-null child fragment in one transaction so the pop page does not
            // stay in the child manager after the view is gone; commitAllowingStateLoss lets this
            // run even after state was saved, and failures are only printed.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Collection<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment item : fragments) {
                if (item != null) {
                    fragmentTransaction.remove(item);
                }
            }
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        super.showAllowingStateLoss(manager, tag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clearing the decor padding and setting both dimensions to MATCH_PARENT makes the dialog
        // cover the whole screen instead of its default size.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
            View decorView = window.getDecorView();
            decorView.setPadding(0, 0, 0, 0);
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            p.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(p);
        }
    }

    public void show(Activity activity, FireworkApi.CheckingInfo currInfo) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // This consumes every back key event but acts only on the up of one press.
        // Returning true keeps the dialog's own back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // A set callback takes over completely, so the dialog is not dismissed on this
                // path.
                if (onBackKeyPressed != null) {
                    onBackKeyPressed.onBackPress();
                } else {
                    dismissAllowingStateLoss();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
