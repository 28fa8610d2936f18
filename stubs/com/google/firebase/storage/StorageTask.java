// Stand-in for com.google.firebase.storage.StorageTask: a gms Task whose work a subclass does; the
// Task members go to a TaskCompletionSource's task. Progress and listeners run on the main thread.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Unlike Firebase's StorageTask, this stub has no cancel(), pause(), resume() or getSnapshot(),
 * and only the plain addOnProgressListener, with no Activity or Executor form.
 */
public abstract class StorageTask<R> extends Task<R> {

    final TaskCompletionSource<R> mSource = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super R>> mProgressListeners = new CopyOnWriteArrayList<>();

    void progress(R snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnProgressListener<? super R> l : mProgressListeners) l.onProgress(snapshot);
        });
    }

    public StorageTask<R> addOnProgressListener(OnProgressListener<? super R> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    @Override
    public StorageTask<R> addOnSuccessListener(OnSuccessListener<? super R> listener) {
        mSource.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<R> addOnSuccessListener(Activity activity, OnSuccessListener<? super R> listener) {
        mSource.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<R> addOnSuccessListener(Executor executor, OnSuccessListener<? super R> listener) {
        mSource.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<R> addOnFailureListener(OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<R> addOnFailureListener(Activity activity, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<R> addOnFailureListener(Executor executor, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<R> addOnCompleteListener(OnCompleteListener<R> listener) {
        mSource.getTask().addOnCompleteListener(listener);
        return this;
    }

    @Override
    public <C> Task<C> continueWithTask(Continuation<R, Task<C>> continuation) {
        return mSource.getTask().continueWithTask(continuation);
    }

    @Override
    public Exception getException() {
        return mSource.getTask().getException();
    }

    @Override
    public R getResult() {
        return mSource.getTask().getResult();
    }

    @Override
    public <X extends Throwable> R getResult(Class<X> exceptionType) throws X {
        return mSource.getTask().getResult(exceptionType);
    }

    /**
     * The source is made without a cancellation token and nothing cancels it, so this stays false,
     * whereas Firebase reports true after cancel().
     */
    @Override
    public boolean isCanceled() {
        return mSource.getTask().isCanceled();
    }

    @Override
    public boolean isComplete() {
        return mSource.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mSource.getTask().isSuccessful();
    }
}
