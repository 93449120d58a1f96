/*
 * Screen counterpart of the agreement flow in StartUpActivity. Steps added through
 * getAgreeResultInterface are shown one at a time as ok() advances, onAllAgreed runs once ok()
 * passes the last step, and ng() calls onAgreeRejected. Permission results are passed only to the
 * listener set through setOnRequestPermissionsResultListener.
 */
package net.jallanor.util.startup;

import java.util.ArrayList;

import net.jallanor.util.screen.BaseScreen;

public abstract class StartUpScreen extends BaseScreen implements BaseAgreeActionInterface {

    private CustomBaseAgreeResultInterface mCustomBaseAgreeResultInterface = new CustomBaseAgreeResultInterface();

    protected abstract void onAllAgreed();

    protected abstract void onAgreeRejected();

    protected CustomBaseAgreeResultInterface getAgreeResultInterface() {
        return mCustomBaseAgreeResultInterface;
    }

    //-------------------------------------------
    // permission
    //-------------------------------------------
    private OnRequestPermissionsResultListener mOnRequestPermissionsResultListener;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // There is no super fallback here; without a listener the result goes nowhere.
        if (mOnRequestPermissionsResultListener != null) {
            mOnRequestPermissionsResultListener.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }
    }

    @Override
    public void setOnRequestPermissionsResultListener(OnRequestPermissionsResultListener onRequestPermissionsResultListener) {
        mOnRequestPermissionsResultListener = onRequestPermissionsResultListener;
    }

    public class CustomBaseAgreeResultInterface implements BaseAgreeResultInterface {
        private ArrayList<BaseAgree> mBaseAgreeList = new ArrayList<BaseAgree>();

        /**
         * Stays -1 until the first ok(); ok() increments it before showing, so steps appear in the
         * order they were added.
         */
        private int mCurrentAgree = -1;
        private boolean mShow = false;

        protected CustomBaseAgreeResultInterface() {
        }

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
            // An index past the end means every step was passed: with three steps, the fourth ok()
            // calls onAllAgreed.
            if (mCurrentAgree < mBaseAgreeList.size()) {
                mShow = true;
                mBaseAgreeList.get(mCurrentAgree).show();
            } else {
                onAllAgreed();
            }
        }

        @Override
        public void show() {
            // Does nothing while a step is already shown or before the first ok(); after hide() it
            // shows the current step again.
            if (!mShow && mCurrentAgree >= 0 && mCurrentAgree < mBaseAgreeList.size()) {
                mShow = true;
                mBaseAgreeList.get(mCurrentAgree).show();
            }
        }
    }
}
