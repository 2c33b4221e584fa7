/*
 * Wraps an Android Dialog inflated from R.layout.view_alertdialog and shows a title, a scrollable
 * message and up to two buttons through chained setters. The constructor reads the default display
 * and then calls init. init inflates the layout through LayoutInflaterAgent.aroundInflate by way
 * of an InflateClosure, and hides every optional view. The setters only fill in texts or listeners
 * and raise the show* flags. setLayout, run from show, turns those flags into visibility and
 * button backgrounds. The button listener classes reach back through the dialog field to dismiss
 * it.
 */
package com.ximalaya.ting.android.mountains.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ximalaya.commonaspectj.LayoutInflaterAgent;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class CommonDialog {
	private Context context;
	/**
	 * Package-private so that PositiveClickListener, NegativeClickListener and
	 * DismissClickListener can dismiss it directly.
	 */
	Dialog dialog;

	private LinearLayout container;
	private TextView titleTv;// 标题
	private TextView msgTv;// 内容
	private Button negBtn;// 负向按钮
	private Button posBtn;// 正向按钮
	private ImageView img_line;
	private Display display;// 屏幕宽高

	/**
	 * These flags are set by the setters and read only by setLayout. Nothing clears them, so a
	 * part that was requested once stays visible on later show calls.
	 */
	private boolean showTitle = false;
	private boolean showMsg = false;
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public CommonDialog(Context context) {
		this.context = context;
		// 获取窗口管理器
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// 获取屏幕宽高
		display = windowManager.getDefaultDisplay();
		// init reads display to size the container, so it must run after display is assigned.
		init();
	}
	
    /**
     * Static join-point descriptors built once when the class loads. jpInflate goes into the
     * inflate join point in init, and jpShow goes to afterDialogShow in show.
     */
    private static JoinPoint.StaticPart jpInflate = null;
    private static JoinPoint.StaticPart jpShow = null;
    static {
    	  Factory factory = new Factory("CommonDialog.java", CommonDialog.class);
    	  jpInflate = factory.makeSJP("method-call", factory.makeMethodSig("1", "inflate", "android.view.LayoutInflater", "int:android.view.ViewGroup", "resource:root", "", "android.view.View"), 44);
    	  jpShow = factory.makeSJP("method-call", factory.makeMethodSig("1", "show", "android.app.Dialog", "", "", "", "void"), 204);
    }

	// 被切面包裹的 inflate 调用体
	static final View inflate_aroundBody0(CommonDialog commonDialog, LayoutInflater inflater, int resource, ViewGroup root, JoinPoint joinPoint) {
		// Plain inflate with a null root. It is reached only when InflateClosure.run calls it.
		return inflater.inflate(resource, root);
	}

	// 初始化所要显示的控件
		private CommonDialog init() {
			try {
			// 获取布局
			LayoutInflater inflater = LayoutInflater.from(context);
			// The call packs the inflater arguments and a join point into an InflateClosure and
			// hands it to LayoutInflaterAgent.aroundInflate instead of calling inflate directly.
			// The resource id is boxed with Conversions.intObject because the closure state is an
			// Object array, and the returned Object is cast back to View.
			View view = (View) LayoutInflaterAgent.getInstance().aroundInflate(new InflateClosure(new Object[]{this, inflater,  Conversions.intObject(R.layout.view_alertdialog), null, Factory.makeJP(jpInflate, this, inflater,  Conversions.intObject(R.layout.view_alertdialog), null)}).linkClosureAndJoinPoint(4112));
			
			// 获取自定义Dialog布局中的控件
			container = (LinearLayout) view.findViewById(R.id.container);
			titleTv = (TextView) view.findViewById(R.id.txt_title);
			// Every optional part starts hidden, and setLayout later reveals only what the setters
			// asked for.
			titleTv.setVisibility(View.GONE);
			msgTv = (TextView) view.findViewById(R.id.txt_msg);
			msgTv.setVisibility(View.GONE);
			// Lets a long message scroll inside the text view.
			msgTv.setMovementMethod(ScrollingMovementMethod.getInstance());
			negBtn = (Button) view.findViewById(R.id.btn_neg);
			negBtn.setVisibility(View.GONE);
			posBtn = (Button) view.findViewById(R.id.btn_pos);
			posBtn.setVisibility(View.GONE);
			img_line = (ImageView) view.findViewById(R.id.img_line);
			img_line.setVisibility(View.GONE);
			// 定义Dialog布局和参数
			dialog = new Dialog(context, R.style.AlertDialogStyle);
			// After the content view is set, the container is sized to 70% of the display width
			// with wrapped height. For example, a display 1080 pixels wide gives a 756-pixel
			// container.
			dialog.setContentView(view);
			// 调整dialog背景大小
			
			container.setLayoutParams(new FrameLayout.LayoutParams(
					(int) (display.getWidth() * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT));

			return this;
			} catch (Throwable throwable) {
				// rethrow lets any Throwable, checked or not, escape unchanged without a throws
				// clause.
				throw rethrow(throwable);
			}
		}

		/**
		 * 设置标题
		 */
		public CommonDialog setTitle(String title) {
			showTitle = true;
			// Only an empty string falls back to the placeholder. A null title is not equal to ""
			// and goes to setText as it is.
			if ("".equals(title)) {
				titleTv.setText("标题");
			} else {
				titleTv.setText(title);
			}
			return this;
		}

		/**
		 * 设置内容
		 */
		public CommonDialog setMsg(String msg) {
			showMsg = true;
			if ("".equals(msg)) {
				msgTv.setText("内容");
			} else {
				msgTv.setText(msg);
			}
			return this;
		}

		/**
		 * 设置是否可以按返回键取消
		 */
		public CommonDialog setCancelable(boolean isCancel) {
			dialog.setCancelable(isCancel);
			return this;
		}

		/**
		 * 设置负向按钮颜色
		 */
		public CommonDialog setNegativeTextColor(int color) {
			negBtn.setTextColor(color);
			return this;
		}

		/**
		 * 设置正向按钮文字和监听
		 */
		public CommonDialog setPositiveButton(String text,
				final View.OnClickListener listener) {
			showPosBtn = true;
			// An empty label becomes the default confirm text. The listener may be null, in which
			// case a click only dismisses the dialog.
			if ("".equals(text)) {
				posBtn.setText("确定");
			} else {
				posBtn.setText(text);
			}
			posBtn.setOnClickListener(new PositiveClickListener(this, listener));
			return this;
		}

		/**
		 * 设置负向按钮文字和监听
		 */
		public CommonDialog setNegativeButton(String text,
				final View.OnClickListener listener) {
			showNegBtn = true;
			// With a null listener, a click dismisses the dialog. With a listener, only that
			// listener runs, and it must close the dialog itself if that is wanted.
			if ("".equals(text)) {
				negBtn.setText("取消");
			} else {
				negBtn.setText(text);
			}
			negBtn.setOnClickListener(new NegativeClickListener(this, listener));
			return this;
		}
		
		  /**
		   * 设置内容文字大小和行间距
		   */
		  public CommonDialog setContentTextStyle(int textSize, int spacingExtra){
			  // setTextSize with a plain number uses scaled pixels, so 16 gives 16sp text.
			  if(textSize != 0){//textSize=0表示不设置
				  msgTv.setTextSize(textSize);
			  }
			  if(spacingExtra != 0){//spacingExtra=0表示不设置
				  // The extra amount is added to each line with a multiplier of 1, so 4 adds 4
				  // pixels between lines.
				  msgTv.setLineSpacing(spacingExtra, 1f);//行间距额外增加
			  }
			  return this;
		  }

		private void setLayout() {
			// When neither a title nor a message was set, a default heading is shown so the dialog
			// is never blank.
			if (!showTitle && !showMsg) {
				titleTv.setText("提示");
				titleTv.setVisibility(View.VISIBLE);
			}
			if (showTitle) {
				titleTv.setVisibility(View.VISIBLE);
			}
			if (showMsg) {
				msgTv.setVisibility(View.VISIBLE);
			}
			// When no button was set, a single positive button is shown whose click only
			// dismisses.
			if (!showPosBtn && !showNegBtn) {
				posBtn.setText("确定");
				posBtn.setVisibility(View.VISIBLE);
				posBtn.setBackgroundResource(R.drawable.alertdialog_single_selector);
				posBtn.setOnClickListener(new DismissClickListener(this));	  			  
			}
			// Two buttons get left and right backgrounds plus the divider line, while a single
			// button gets the full-width background.
			if (showPosBtn && showNegBtn) {
				posBtn.setVisibility(View.VISIBLE);
				posBtn.setBackgroundResource(R.drawable.alertdialog_right_selector);
				negBtn.setVisibility(View.VISIBLE);
				negBtn.setBackgroundResource(R.drawable.alertdialog_left_selector);
				img_line.setVisibility(View.VISIBLE);
			}
			if (showPosBtn && !showNegBtn) {
				posBtn.setVisibility(View.VISIBLE);
				posBtn.setBackgroundResource(R.drawable.alertdialog_single_selector);
			}
			if (!showPosBtn && showNegBtn) {
				negBtn.setVisibility(View.VISIBLE);
				negBtn.setBackgroundResource(R.drawable.alertdialog_single_selector);
			}
		}

		/**
		 * 设置完参数后一定要调用show方法使dialog显示在界面
		 */
		public void show() {
			try {
				setLayout();
				// The isShowing check stops a repeated show call from showing the dialog twice.
				// setLayout still runs on every call.
				if (dialog != null && !dialog.isShowing()) {
		            JoinPoint jp = Factory.makeJP(jpShow, this, dialog); 
			        try {				
			        	dialog.show();				
			        } finally {				
			        	// This runs in finally, so the hook fires even when dialog.show throws.
			        	PluginAgent.aspectOf().afterDialogShow(jp); 
			        }
				}
			} catch (Exception e) {
				// Failures are printed and swallowed, so show never throws to its caller.
				e.printStackTrace();
			}
		}

		/**
		 * 消失
		 */
		public void dismiss() {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * dialog是否正在显示
		 */
		public boolean isShowing() {
			return dialog != null && dialog.isShowing();
		}

		// 原样抛出异常, 不需声明受检异常
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The unchecked cast to the type parameter makes Java treat the throw as unchecked.
			// The method never returns; its RuntimeException return type only allows writing throw
			// rethrow(...).
			throw (T) thrown;
		}
		
}
