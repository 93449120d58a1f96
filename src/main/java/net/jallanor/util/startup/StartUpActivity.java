/*
 * Activity base that runs a sequence of agreement steps and routes permission results. Steps are
 * added with addAgree on the object from getAgreeResultInterface. Each ok() shows the next step,
 * an ok() after the last step calls onAllAgreed, and ng() calls onAgreeRejected. Permission
 * results go to a listener set through setOnRequestPermissionsResultListener, or to the Activity
 * default when none is set.
 */
package net.jallanor.util.startup;

import android.app.Activity;

import java.util.ArrayList;

public abstract class StartUpActivity extends Activity implements BaseAgreeActionInterface {

    private CustomBaseAgreeResultInterface mCustomBaseAgreeResultInterface = new CustomBaseAgreeResultInterface();

    protected abstract void onAllAgreed();

    protected abstract void onAgreeRejected();

    protected CustomBaseAgreeResultInterface getAgreeResultInterface() {
        return mCustomBaseAgreeResultInterface;
    }

    private OnRequestPermissionsResultListener mOnRequestPermissionsResultListener;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (mOnRequestPermissionsResultListener != null) {
            mOnRequestPermissionsResultListener.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void setOnRequestPermissionsResultListener(OnRequestPermissionsResultListener onRequestPermissionsResultListener) {
        mOnRequestPermissionsResultListener = onRequestPermissionsResultListener;
    }

    public class CustomBaseAgreeResultInterface implements BaseAgreeResultInterface {
        private ArrayList<BaseAgree> mBaseAgreeList = new ArrayList<BaseAgree>();

        /**
         * Index of the current step; it starts at -1 so the first ok() shows step 0.
         */
        private int mCurrentAgree = -1;
        private boolean mShow = false;

        public void addAgree(BaseAgree baseAgree) {
            mBaseAgreeList.add(baseAgree);
        }

        @Override
        public void hide() {
            mShow = false;
        }

        @Override
        public void ng() {
            onAgreeRejected();
        }

        @Override
        public void ok() {

            mCurrentAgree++;
            // With two steps, ok() moves to 0 and shows it, ok() moves to 1 and shows it, and ok()
            // moves to 2 and calls onAllAgreed. With no steps, the first ok() calls onAllAgreed.
            if (mCurrentAgree < mBaseAgreeList.size()) {
                mShow = true;
                mBaseAgreeList.get(mCurrentAgree).show();
            } else {
                onAllAgreed();
            }
        }

        @Override
        public void show() {
            // Shows the current step again only after hide() cleared mShow, and only while the
            // index points inside the list.
            if (!mShow && mCurrentAgree >= 0 && mCurrentAgree < mBaseAgreeList.size()) {
                mShow = true;
                mBaseAgreeList.get(mCurrentAgree).show();
            }
        }
    }
}
