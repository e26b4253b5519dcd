/*
 * Base fragment with toast, keyboard and progress dialog helpers. It has one shared `Toast`, one
 * lazily created `ProgressDialog`, and a `Handler` timeout task that cancels the dialog if nobody
 * else does. Pending timeouts are cleared when the view is destroyed.
 */
package com.realsil.sdk.support.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * 供所有Fragment继承的基类
 */

public class BaseFragment extends Fragment {

    /**
     * These request codes differ from `BaseActivity`'s: permissions are `0x21` here but `0x22`
     * there.
     */
    public static final int REQUEST_CODE_ANDROID_SETTINGS = 0x20;

    //全部运行时权限
    public static final int REQUEST_CODE_PERMISSIONS = 0x21;
    /**
     * 打开蓝牙
     */
    public static final int REQUEST_CODE_ENABLE_BT = 0x22;
    /**
     * 蓝牙扫描回调
     */
    public static final int REQUEST_CODE_BT_SCANNER = 0x23;

    private static final boolean DBG = false;
    private static final boolean VDBG = false;

    /**
     * default timeout 30s
     */
    private static final long PROGRESS_BAR_TIMEOUT = 30 * 1000;

    protected View rootView;

    private Toast mToast;
    private InputMethodManager mInputMethodManager;

    private ProgressDialog mProgressDialog = null;
    /**
     * The timeout is created with the fragment and bound to the Looper of the constructing thread.
     * It is posted by `showProgressBar` and removed by `cancelProgressBar`.
     */
    private Handler mProgressBarSuperHandler = new Handler();
    private Runnable mProgressBarSuperTask = new Runnable() {
        @Override
        public void run() {
            onProgressBarTimeout();
        }
    };

    /**
     * 每次切换Fragment时调用的方法
     **/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ZLogger.v(VDBG, "setUserVisibleHint:$isVisibleToUser=" + isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog and removes pending timeouts, so no timeout fires after the view is
        // gone.
        cancelProgressBar();
    }


    public void showToast(String text) {
        // `showToast` creates the toast with the given text directly and updates the text only on
        // reuse. The duration of the first created toast applies to every later call.
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    public void showToast(int stringId) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(stringId);
        }
        mToast.show();
    }

    public void showLongToast(int resid) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(),
                    "",
                    Toast.LENGTH_LONG);
        }
        mToast.setText(resid);
        mToast.show();
    }

    public void showLongToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(),
                    "",
                    Toast.LENGTH_LONG);
        }
        mToast.setText(text);
        mToast.show();
    }

    public void showShortToast(int resid) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(),
                    "",
                    Toast.LENGTH_SHORT);
        }
        mToast.setText(resid);
        mToast.show();
    }

    public void showShortToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(),
                    "",
                    Toast.LENGTH_SHORT);
        }
        mToast.setText(text);
        mToast.show();
    }


    public void closeInputMethod() {
        // Uses `getActivity()`, so this must be called while the fragment is attached to an
        // activity.
        View focusView = getActivity().getCurrentFocus();
        // The input method manager is looked up on each call instead of once at creation.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focusView != null) {
            if (mInputMethodManager != null && mInputMethodManager.isActive()) {

                mInputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        }
    }


    public void showProgressBar(int resid) {
        showProgressBar(getResources().getString(resid));
    }

    public void showProgressBar(String title) {
        showProgressBar(title, PROGRESS_BAR_TIMEOUT);
    }

    /**
     * 显示等待框。如果在Handler_take_time毫秒后，仍没有取消等待框。
     * 检查确认是否是正常等待或哪里出现Bug，他也会自动被取消，这样用户就不用等了。
     *
     * @param title
     * @param timeout
     */
    public void showProgressBar(String title, long timeout) {
        // The dialog is reused across calls, and only the message changes. It is not cancelable
        // with Back, so it closes only through `cancelProgressBar` or the timeout.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(
                    getActivity(),
                    null,
                    title,
                    true,
                    false);
        } else {
            mProgressDialog.setMessage(title);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        // Each call posts another timeout without removing any earlier one. A later cancel removes
        // them all, but until then the earliest pending post decides when the dialog closes.
        mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, timeout);
    }

    public void cancelProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        // Removes every pending post of the timeout task, including posts left from repeated
        // `showProgressBar` calls.
        mProgressBarSuperHandler.removeCallbacks(mProgressBarSuperTask);
    }

    /**
     * Runs when the posted delay elapses, 30 000 ms by default. Subclasses can override it to
     * react to a wait that never finished.
     */
    public void onProgressBarTimeout() {
        ZLogger.v(VDBG, "Wait Progress Timeout");
        cancelProgressBar();
    }


}
