/*
 * Gives callers an Rx way to pick a file, backed by one headless RxFileFragment added to the given
 * activity's or fragment's manager. Each request call installs a fresh PublishSubject on that
 * fragment, opens the chooser, and returns the subject, which later emits at most one path and
 * then completes.
 */
package com.realsil.sdk.support.file;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;


/**
 * 调用系统文件选择框
 */
public class RxFiles {

    public static final String RX_FILE_TYPE_ALL = "*/*";
    public static final String RX_FILE_TYPE_FILE = "file/*";

    @FunctionalInterface
    public interface Lazy<V> {
        V get();
    }

    public static final String TAG = RxFiles.class.getSimpleName();

    /**
     * Resolved on first use, so the fragment is only looked up or added when a request is made.
     */
    Lazy<RxFileFragment> mRxFileFragment;

    public RxFiles(FragmentActivity activity) {
        mRxFileFragment = getLazySingleton(activity.getSupportFragmentManager());
    }


    public RxFiles(Fragment fragment) {
        mRxFileFragment = getLazySingleton(fragment.getChildFragmentManager());
    }


    private Lazy<RxFileFragment> getLazySingleton(final FragmentManager fragmentManager) {
        return new Lazy<RxFileFragment>() {
            private RxFileFragment rxFileFragment;

            @Override
            public synchronized RxFileFragment get() {
                if (rxFileFragment == null) {
                    rxFileFragment = getRxFileFragment(fragmentManager);
                }
                return rxFileFragment;
            }
        };

    }

    private RxFileFragment getRxFileFragment(FragmentManager fragmentManager) {
        // A fragment already under TAG, for example one retained across recreation, is reused
        // instead of adding a second one.
        RxFileFragment rxFileFragment = findRxFileFragment(fragmentManager);
        boolean isNewInstance = rxFileFragment == null;
        if (isNewInstance) {
            rxFileFragment = new RxFileFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(rxFileFragment, TAG);
            // commitNow attaches the fragment synchronously, so it can start the chooser right
            // after this returns.
            fragmentTransaction.commitNow();
        }
        return rxFileFragment;
    }

    private RxFileFragment findRxFileFragment(FragmentManager fragmentManager) {
        return (RxFileFragment) fragmentManager.findFragmentByTag(TAG);
    }

    public Observable<String> request() {
        PublishSubject<String> subject = PublishSubject.create();
        // The new subject replaces any earlier one on the shared fragment, so only the latest
        // request receives the result.
        mRxFileFragment.get().setSubject(subject);
        mRxFileFragment.get().openFileChooser(RX_FILE_TYPE_ALL);

        return subject;
    }

    public Observable<String> request(String action) {
        PublishSubject<String> subject = PublishSubject.create();
        mRxFileFragment.get().setSubject(subject);
        mRxFileFragment.get().openFileChooser(action, RX_FILE_TYPE_ALL);

        return subject;
    }

    public Observable<String> request(String action, String type) {
        PublishSubject<String> subject = PublishSubject.create();
        mRxFileFragment.get().setSubject(subject);
        mRxFileFragment.get().openFileChooser(action, type);
        return subject;
    }
}
