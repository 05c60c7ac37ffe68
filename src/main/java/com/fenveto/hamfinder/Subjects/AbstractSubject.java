package com.fenveto.hamfinder.Subjects;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenveto.hamfinder.Broker;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.BrokerListener;

/**
 * Abstract Subject in an publish/subscribe pattern.
 * These are the things that are being observed.
 *
 * A lot of concurrency is used here, feel free to ignore the implementation details
 */
public abstract class AbstractSubject<Type> implements Parcelable {


    /**
     * volatile so getValue can read the latest value from any thread without taking valueLock.
     */
    volatile Type value;


    ArrayList<BrokerListener> observers;
    /**
     * Shared by every subject. The first subject constructed creates the three-thread pool, and
     * all callbacks and expiry checks run on it.
     */
    static ScheduledThreadPoolExecutor executor = null;
    /**
     * Static, so one lock guards the observer lists of all subjects together.
     */
    static ReentrantReadWriteLock listLock = new ReentrantReadWriteLock();
    ReentrantReadWriteLock valueLock = new ReentrantReadWriteLock();
    Broker.SubjectType type;
    Date timestamp;

    /**
     * subclass should provide a CREATOR for Parcels
     */
    @SuppressLint("ParcelCreator")
    AbstractSubject(Parcel parcel){
        // Runs the normal constructor first, so a restored subject also schedules its expiry
        // check. Read order must match writeToParcel: the type first, then the bundle.
        this((Broker.SubjectType)parcel.readSerializable());
        Bundle b = parcel.readBundle(getClass().getClassLoader());
        value = restoreState(b);
        // Replaces the fresh timestamp with the saved one. A saved timestamp older than five
        // minutes triggers a refresh now rather than at the next ten-second tick.
        timestamp = (Date) b.getSerializable("Date");
        if(isExpired()){
            refreshObservers();
        }
    }


    AbstractSubject(Broker.SubjectType type){
        value = null;
        observers = new ArrayList<>();
        this.type = type;
        updateTimestamp();
        if(executor == null){
            executor = new ScheduledThreadPoolExecutor(3);
        }
        // Each subject adds its own task every 10 seconds, and nothing here cancels it. An expired
        // subject asks its observers to refresh on every tick until a set or notify resets the
        // timestamp.
        executor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        if(isExpired()){
                            refreshObservers();
                        }
                    }
                }, 0, 10, TimeUnit.SECONDS);
    }


    /**
     * Set the subjects value and notify the observers.
     * synchronized to keep the writes over one observer contiguous.
     *
     * @param val the new value
     */
    public synchronized void setValue(Type val){
        // Only this entry point is synchronized on the subject. Direct callers of
        // setValueAndNotify hold valueLock only.
        this.setValueAndNotify(val,this.type);
    }

    public void setValueAndNotify(Type val, Broker.SubjectType changedSubject){
        valueLock.writeLock().lock();
        try {
            // An equal value, or null replacing null, only resets the timestamp and notifies
            // nobody. equals is called on the old value, so val may be null.
            if(((getValue() == null) && (val == null)) || ((getValue() != null) && getValue().equals(val))){
                //even if it is the same, update the timestamp.
                updateTimestamp();
            }
            else{
                value  = val;
                // notifyObservers also resets the timestamp, so both branches restart the
                // five-minute expiry.
                notifyObservers(changedSubject);
            }
        } finally {
            valueLock.writeLock().unlock();
        }

    }


    /**
     * Notify all observers
     *
     * @param changedSubject which Subject changed
     */
    synchronized void notifyObservers(Broker.SubjectType changedSubject){
        // reset timeout
        updateTimestamp();
        // and notify the lot
        listLock.readLock().lock();
        try {
            for (BrokerListener b : observers) {
                notifyObserver(changedSubject, b);
            }
        } finally {
            listLock.readLock().unlock();
        }
    }

    /**
     * notify the clients that they should update their data.
     */
    synchronized void refreshObservers(){
        listLock.readLock().lock();
        try {
            for (final BrokerListener b : observers) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        b.onStale();
                    }
                });
            }
        } finally {
            listLock.readLock().unlock();
        }

    }


    /**
     * Notify a single observer.
     *
     * @param changedSubject which Subject changed, so the client can easily map the listener to the Subject
     * @param observer Broker Listener to notify
     */
    private void notifyObserver(final Broker.SubjectType changedSubject, final BrokerListener observer){
        // Callbacks run asynchronously on the shared pool, with no ordering between listeners. A
        // listener's exception goes to the Broker instead of being lost in the pool task.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    observer.onValueChanged(changedSubject);
                } catch(Exception e){
                    e.printStackTrace();
                    Broker.getInstance().handleException(e);
                }
            }
        });
    }

    /**
     * Update the timestamp to now.
     */
    private void updateTimestamp(){
        timestamp = new Date();
    }

    /**
     * add an observer and notify it.
     *
     * Synchronized so the state of the lists are correct
     *
     * @param listener the object called when the subject changes
     */
    public void addListener(BrokerListener listener){
        listLock.writeLock().lock();
        try {
            observers.add(listener);
            // A new observer gets one change event for this subject's own type at once, so it can
            // read the current value.
            notifyObserver(type, listener);
        } finally {
            listLock.writeLock().unlock();
        }

    }

    /**
     * Get the contents of this subject over a wire (Bundle)
     *
     * @return the Contents of this subject.
     */
    abstract Bundle saveState();

    /**
     * Read saved data from a Bundle
     *
     * @param s A Bundle from with which the data will be extracted.
     * @return The data read from the Bundle
     */
    abstract Type restoreState(Bundle s);


    public Type getValue(){
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     *
     * @return if the timestamp is older than 5 min
     */
    public boolean isExpired(){
        // 300000 ms is 5 minutes. A null timestamp never counts as expired.
        return (timestamp != null) && (getAge() > 300000);
    }

    /**
     * Age in ms
     * @return Age of this subject in ms
     */
    public long getAge(){
        // Throws NullPointerException if timestamp is null.
        return new Date().getTime() - timestamp.getTime();
    }

    /**
     * called when subject bundle is written to parcel
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must mirror the parcel constructor: the type, then a bundle that carries the
        // timestamp under "Date".
        parcel.writeSerializable(type);
        Bundle b = saveState();
        b.putSerializable("Date", timestamp);
        parcel.writeBundle(b);
    }


    public abstract void activate();

    public abstract void deactivate();
}
