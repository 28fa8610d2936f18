/*
 * Broadcasts value and asset changes of an input to observers through one PublishSubject. The
 * notify methods wrap values with the current source and push them. Subscribers may receive every
 * payload directly, or receive only settled values after a debounce. They may also be tracked, so
 * that unsubscribeAllTrackedObservers can dispose and complete them together. Only observers
 * subscribed when a payload is pushed receive it.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.assets.AssetChangePayload;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class InputChangeManager {
    private PublishSubject<ChangePayload> valueSubject;
    /**
     * Stamped on payloads created after it is set; it starts as LOCAL.
     */
    private InputChangeSource mSource = InputChangeSource.LOCAL;

    // Observers that are completed together by unsubscribeAllTrackedObservers
    private List<Observer<ChangePayload>> trackedObservers;
    // Their subscriptions to the subject, disposed with them
    private CompositeDisposable trackedSubscriptions;



    public InputChangeManager(){
        this.valueSubject = PublishSubject.create();
        trackedObservers = new ArrayList<>();
        trackedSubscriptions = new CompositeDisposable();
    }

    public void notifyValueChanged(String value) {
        valueSubject.onNext(new ValueChangePayload(value, mSource));
    }

    public void notifyAssetChanged(ChangePayload changePayload){
        valueSubject.onNext(changePayload);
    }

    public void subscribe(Observer<ChangePayload> valueObserver, int debounce) {
        // Example with a debounce of 300: pushes at 0, 100 and 200 ms deliver only the last one,
        // at about 500 ms, on the shared single scheduler thread.
        valueSubject.debounce(debounce, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(valueObserver);
    }


    public void subscribe(Observer<ChangePayload> valueObserver) {
        // Delivers every payload with no delay, on the thread that calls notify.
        valueSubject.subscribe(valueObserver);
    }

    public void subscribeTracked(Observer<ChangePayload> valueObserver) {
        // doOnSubscribe hands the subscription's Disposable to the composite, which is how clear
        // later cuts it off.
        valueSubject.doOnSubscribe(trackedSubscriptions::add).subscribe(valueObserver);
        trackedObservers.add(valueObserver);
    }

    /**
     * Disposes the tracked observers' subscriptions, calls onComplete on each and forgets them.
     */
    public void unsubscribeAllTrackedObservers(){
        trackedSubscriptions.clear();
        for (Observer<ChangePayload> observer : trackedObservers){
            observer.onComplete();
        }
        trackedObservers.clear();
    }


    public void setInputValueChangeSource(InputChangeSource source){
        mSource = source;
    }

    public void notifyAssetsChanged(List<Asset> assets){
        if (assets == null){
            return;
        }
        for (Asset asset : assets){
            // Each asset goes out as its own CHANGE payload; an empty list sends nothing.
            ChangePayload changePayload = new AssetChangePayload(UpdateOperation.CHANGE, asset, mSource);
            notifyAssetChanged(changePayload);
        }
    }
}
