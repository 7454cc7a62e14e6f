/*
 * call stores the list, then runs handle, which is empty here, so a subclass's handle can read
 * list.
 */
package com.syrevio.core;

/**
 * Initial class for controlling EssexListEvent events
 *
 */
public class EssexListEvent {
    public EssexListView
            list
            ;
    public EssexListEvent() {
    }
    public void handle(){
    }
    public void call( EssexListView list ){
        this.list = list;
        handle();
    }
}
