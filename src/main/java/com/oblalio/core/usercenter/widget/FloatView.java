/*
 * Draws a draggable floating logo in the host activity's window through WindowManager, with a menu
 * for account, feedback, VIP and gift pages. A touch brightens the logo. A drag moves the window,
 * and on release it snaps to the nearer screen edge. Three seconds after release, a timer thread
 * posts to mTimerHandler, which swaps in an edge image, dims the window to 0.7 alpha and closes
 * the menu. init adds the window and hide() detaches it at once, so callers must call show(),
 * which re-attaches it and runs the loading animation on the first show only. destroy detaches the
 * view, cancels the timer and clears queued messages.
 */
package com.oblalio.core.usercenter.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblalio.core.action.UiAction;
import com.oblalio.core.common.bean.UiFunctionBean;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.server.account.AccountManager;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.GsonUtil;
import com.oblalio.core.utils.LogUtil;
import com.oblalio.core.utils.UiUtil;
import com.oblalio.core.utils.log.JLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class FloatView extends FrameLayout implements View.OnTouchListener {

    /**
     * Window manager of the activity passed to init; mWmParams holds the window's position and
     * opacity and is reused for every update.
     */
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWmParams;

    private Context mContext;

    //屏幕宽度
    private int mScreenWidth;
    //屏幕高度
    private int mScreenHeight;

    //当前是否拖动
    private boolean mDraging;
    //当前是否靠右
    private boolean mIsRight;

    /*定时隐藏*/
    private Timer mTimer;
    /**
     * The pending dim task, or null when none is scheduled.
     */
    private TimerTask mTimerTask;
    /**
     * Set when the dim timer is armed and cleared by the first dim message, so later ticks of the
     * repeating task do nothing.
     */
    private boolean mCanHide;
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;
    /**
     * True until the first show, which plays the loader once.
     */
    private boolean mShowLoader = true;
    /**
     * Touch offset inside the view, subtracted from the raw position so the logo stays under the
     * finger while dragging.
     */
    private float mTouchStartX;
    private float mTouchStartY;

    private LinearLayout mLlFloatMenu;//菜单
    private FrameLayout mFlFloatLogo;//logo view
    private ImageView mIvFloatLogo;//logo
    private ImageView mIvFloatLoader;//加载动画
    private LinearLayout mLlAccount;//用户中心
    private LinearLayout mLlMenucontent;//菜单内容
    private LinearLayout mLlFeedback;//意见反馈
    private LinearLayout mLlGift;//礼包
    private LinearLayout mLlVip;//vip

    /**
     * Created on the thread that builds the view, so messages sent from the Timer thread change
     * views on that thread.
     */
    final Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == HANDLER_TYPE_HIDE_LOGO) {
                if (mCanHide) {
                    mCanHide = false;
                    if (mIsRight) {
                        mIvFloatLogo.setImageResource(UIManager.getDrawable(mContext, "zw_image_float_right"));
                    } else {
                        mIvFloatLogo.setImageResource(UIManager.getDrawable(mContext, "zw_image_float_left"));
                    }
                    mWmParams.alpha = 0.7f;
                    mWindowManager.updateViewLayout(FloatView.this, mWmParams);
                    // refreshFloatMenu may toggle the menu open, so the next line forces it
                    // closed.
                    refreshFloatMenu(mIsRight);
                    mLlFloatMenu.setVisibility(GONE);

                }
            } else if (msg.what == HANDLER_TYPE_CANCEL_ANIM) {
                // Sent 1500 ms after the first show to stop the spinning loader and hide it.
                mIvFloatLoader.clearAnimation();
                mIvFloatLoader.setVisibility(GONE);
                mShowLoader = false;
            }

            super.handleMessage(msg);
        }

    };

    public FloatView(Context context, Activity activity) {
        super(context);
        init(context, activity);
    }

    private void init(Context context, Activity activity) {
        // Keeps the activity, not the context argument, for resources and images.
        mContext = activity;
        mWindowManager = activity.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        mWmParams = new WindowManager.LayoutParams();
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mWmParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the activity beneath.
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;// 调整悬浮窗显示的停靠位置为左侧置顶
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
        mWmParams.x = 0;
        // Starts at the left edge, one seventh down; a 2100 px tall screen gives y = 300.
        mWmParams.y = mScreenHeight / 7;

        // 设置悬浮窗口长宽数据
        mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        addView(createView(context));

        // The window is attached here, and hide() below detaches it at once because the view
        // starts VISIBLE.
        mWindowManager.addView(this, mWmParams);

        // One Timer thread serves both the dim task and the loader task.
        mTimer = new Timer();

        hide();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // y is kept; a right-docked logo moves to the new screen width, while a left-docked one
        // keeps its x.
        int x = mWmParams.x;
        int y = mWmParams.y;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (mIsRight) {
                    mWmParams.x = mScreenWidth;
                    mWmParams.y = y;
                } else {
                    mWmParams.x = x;
                    mWmParams.y = y;
                }

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (mIsRight) {
                    mWmParams.x = mScreenWidth;
                    mWmParams.y = y;
                } else {
                    mWmParams.x = x;
                    mWmParams.y = y;
                }
                break;
            default:
                break;
        }

        mWindowManager.updateViewLayout(this, mWmParams);
    }

    @SuppressLint("InflateParams")
    private View createView(Context context) {
        // Inflated with no parent, so the root's XML layout params are dropped and FrameLayout's
        // defaults apply.
        View view = LayoutInflater.from(context).inflate(UIManager.getLayout(context, "zw_widget_float_view"), null);

        mFlFloatLogo = view.findViewById(UIManager.getID(context, "pj_float_view"));
        mIvFloatLogo = view.findViewById(UIManager.getID(context, "pj_float_view_icon_imageView"));
        mIvFloatLoader = view.findViewById(UIManager.getID(context, "pj_float_view_icon_notify"));
        mLlFloatMenu = view.findViewById(UIManager.getID(context, "ll_menu"));
        mLlAccount = view.findViewById(UIManager.getID(context, "ll_account"));
        mLlMenucontent = view.findViewById(UIManager.getID(context, "ll_menu_content"));
        mLlAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlFloatMenu.setVisibility(View.GONE);
                openUserCenter(v.getContext());
            }
        });

        mLlFeedback = view.findViewById(UIManager.getID(context, "ll_feedback"));
        mLlFeedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback(v.getContext());
                mLlFloatMenu.setVisibility(View.GONE);
            }
        });

        mLlVip = view.findViewById(UIManager.getID(context, "ll_vip"));
        mLlVip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openVip(v.getContext());
                mLlFloatMenu.setVisibility(View.GONE);
            }
        });

        mLlGift = view.findViewById(UIManager.getID(context, "ll_gift"));
        mLlGift.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGift(v.getContext());
                mLlFloatMenu.setVisibility(View.GONE);
            }
        });

        // Setting a click listener makes the root clickable, so it consumes ACTION_DOWN and the
        // touch listener, which always returns false, still receives MOVE and UP.
        view.setOnTouchListener(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Measures the content at its natural size with no constraints.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view;
    }



    private void setVisibilityLlFloatMenu() {
        // A release that ended a drag leaves the menu as it is; only a tap toggles it.
        if (!mDraging) {
            if (mLlFloatMenu.getVisibility() == View.VISIBLE) {
                mLlFloatMenu.setVisibility(View.GONE);
            } else {
                mLlFloatMenu.setVisibility(View.VISIBLE);

                // The VIP row shows only for a logged-in VIP user.
                UnionUserInfo userInfo = UserManager.getInstance().getUserInfo();
                mLlVip.setVisibility(userInfo != null && userInfo.isVip() ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any touch cancels the pending dim; release re-arms it.
        removeTimerTask();

        // Raw screen coordinates position the window; event.getX/getY give the offset inside the
        // view.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                // Restores the full logo and full opacity while the finger is down.
                mIvFloatLogo.setImageResource(UIManager.getDrawable(mContext, "zw_image_float_logo"));
                mWmParams.alpha = 1f;
                mWindowManager.updateViewLayout(this, mWmParams);
                mDraging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 落下或移离UI做调整 靠近哪边靠哪
                if (mWmParams.x >= mScreenWidth / 2) {
                    mWmParams.x = mScreenWidth - 10;
                    mIsRight = true;
                } else if (mWmParams.x < mScreenWidth / 2) {
                    mIsRight = false;
                    mWmParams.x = 0;
                }

                mIvFloatLogo.setImageResource(UIManager.getDrawable(mContext, "zw_image_float_logo"));

                // On a tap this also toggles the menu, laid out for the docked side.
                refreshFloatMenu(mIsRight);

                timerForHide();

                mWindowManager.updateViewLayout(this, mWmParams);

                // Clears the offsets before the next gesture.
                mTouchStartY = 0;
                mTouchStartX = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float mx = event.getX();
                float my = event.getY();

                // Either axis moving more than 3 px from the touch start drags, so a purely
                // horizontal or vertical slide drags too.
                if ((Math.abs(mTouchStartX - mx) > 3) || (Math.abs(mTouchStartY - my) > 3)) {
                    mDraging = true;
                    // Subtracts the inside offset so the grabbed point stays under the finger: a
                    // raw x of 500 with a start x of 20 puts the window at 480.
                    mWmParams.x = (int) (x - mTouchStartX);
                    mWmParams.y = (int) (y - mTouchStartY);
                    mWindowManager.updateViewLayout(this, mWmParams);
                    mLlFloatMenu.setVisibility(View.GONE);
                } else {
                    // Moves within 3 px on both axes are not drags and leave the window where it
                    // is.
                    return false;
                }
                break;
        }
        return false;
    }

    private void removeTimerTask() {
        // 清除已存在的延迟任务
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private void removeFloatView() {
        try {
            // The view may already be detached by hide; any exception is printed and
            // mWindowManager then keeps its value.
            mWindowManager.removeViewImmediate(this);
            mWindowManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void hide() {
        // GONE marks the detached state, so a repeated hide or show does nothing.
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
            mWindowManager.removeViewImmediate(this);
            removeTimerTask();
        }
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {

            // Re-attaches with the stored params, so the last docked position is kept.
            mWindowManager.addView(this, mWmParams);
            setVisibility(View.VISIBLE);

            // First show only: full opacity, the dim timer is armed, and the loader spins until
            // the CANCEL_ANIM message 1500 ms later.
            if (mShowLoader) {
                mIvFloatLogo.setImageResource(UIManager.getDrawable(mContext, "zw_image_float_logo"));
                mWmParams.alpha = 1f;
                mWindowManager.updateViewLayout(this, mWmParams);
                timerForHide();

                mShowLoader = false;
                Animation loaderAnima = AnimationUtils.loadAnimation(mContext, UIManager.getAnimId(mContext, "zw_loading_anim"));
                loaderAnima.setInterpolator(new LinearInterpolator());
                mIvFloatLoader.startAnimation(loaderAnima);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread, so the view change is sent to the handler.
                        mTimerHandler.sendEmptyMessage(HANDLER_TYPE_CANCEL_ANIM);
                    }
                }, 1500);
            }
        }
    }


    /**
     * Both branches give the menu content a 10 dp right and 52 dp left margin; the right branch
     * docks the logo right, and the left branch clears the logo margins and docks both the logo
     * and its frame left, after which the menu toggles.
     */
    private void refreshFloatMenu(boolean isRight) {
        // 悬浮窗移近右边时将菜单向左延伸
        if (isRight) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            mIvFloatLogo.setLayoutParams(lp);

            // Converts dp to pixels; at density 3 these give 30 px and 156 px.
            int rMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
            int lMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, mContext.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams paramsLl = (LinearLayout.LayoutParams) mLlMenucontent.getLayoutParams();
            paramsLl.rightMargin = rMargin;
            paramsLl.leftMargin = lMargin;
            mLlMenucontent.setLayoutParams(paramsLl);
            setVisibilityLlFloatMenu();

        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            lp.gravity = Gravity.LEFT;
            mIvFloatLogo.setLayoutParams(lp);

            FrameLayout.LayoutParams lp0 = (FrameLayout.LayoutParams) mFlFloatLogo.getLayoutParams();
            lp0.gravity = Gravity.LEFT;
            mFlFloatLogo.setLayoutParams(lp0);

            int rMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
            int lMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, mContext.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams paramsLl = (LinearLayout.LayoutParams) mLlMenucontent.getLayoutParams();
            paramsLl.rightMargin = rMargin;
            paramsLl.leftMargin = lMargin;
            mLlMenucontent.setLayoutParams(paramsLl);
            setVisibilityLlFloatMenu();
        }
    }

    /**
     * 定时将悬浮窗切换为半隐藏状态
     */
    private void timerForHide() {
        // Arms the flag before any pending dim task is replaced, so only the newest schedule takes
        // effect.
        mCanHide = true;

        if (mTimerTask != null) {
            try {
                mTimerTask.cancel();
                mTimerTask = null;
            } catch (Exception e) {

            }
        }
        // A new task each time, because a cancelled TimerTask cannot be scheduled again.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = mTimerHandler.obtainMessage();
                msg.what = HANDLER_TYPE_HIDE_LOGO;
                mTimerHandler.sendMessage(msg);
            }
        };

        if (mCanHide) {
            // Fires after 3000 ms and again every 3000 ms; only the first tick dims, since the
            // handler clears mCanHide.
            mTimer.schedule(mTimerTask, 3000, 3000);
        }
    }

    private void openUserCenter(Context context) {
        new UiAction().invokeUserCenterUI(context);
    }

    private void openFeedback(Context context) {
        new UiAction().invokeServiceUI(context);
    }

    private void openGift(final Context context) {
        UnionUserInfo unionUserInfo = UserManager.getInstance().getUserInfo();
        // With no logged-in user, the gift request is skipped and a toast asks the user to log in
        // again.
        if (unionUserInfo == null) {
            UiUtil.showShortToast(context, "请重新登录");
            LogUtil.e("please re login.");
            return;
        }
        new AccountManager().getUserCenterInfo(unionUserInfo.getUnion_user_id(), unionUserInfo.getAccess_token(), new UnionCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JLog.v(result);
                // Stores the VIP flag from the reply, so the VIP row matches it the next time the
                // menu opens.
                unionUserInfo.setVip(result.optBoolean("is_vip", false));
                // A reply without ui parses to null, and one without gift has no page to open.
                UiFunctionBean ui = GsonUtil.getJsonObject(String.valueOf(result.optJSONObject("ui")), UiFunctionBean.class);
                if (ui==null ||ui.getGift()==null ||ui.getGift().isEmpty() || ui.getGift().size() <=0){
                    return;
                }
                // Opens only the first gift entry, with its title and url.
                new UiAction().invokeGift(context, ui.getGift().get(0).getTitle(), ui.getGift().get(0).getUrl());
            }

            @Override
            public void onFailure(String message) {
                LogUtil.e(message);
            }
        });
    }

    @SuppressWarnings("unused")
    private void openWelfare(Context context) {
        new UiAction().invokeWelfareUI(context);
    }

    private void openVip(Context context) {
        new UiAction().invokeVipUI(context);
    }

    public void destroy() {
        // hide detaches the view if it is visible, then the dim task and the Timer thread are
        // cancelled, and queued messages are removed so no late message touches the views.
        hide();
        removeFloatView();
        removeTimerTask();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        try {
            mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
            mTimerHandler.removeMessages(HANDLER_TYPE_CANCEL_ANIM);
        } catch (Exception e) {

        }

    }
}
