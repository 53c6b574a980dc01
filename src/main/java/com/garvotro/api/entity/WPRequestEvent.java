/*
 * Wraps an integer event code together with the time the object was created. obtainEvent is the
 * factory that sets the code, and getEvent reads it back.
 */
package com.garvotro.api.entity;

/**
 * 请求事件的类型
 */
public class WPRequestEvent {

    private int eventCode;
    
    /**
     * Stamped when the object is constructed, so it records when obtainEvent ran.
     */
    private long timeMillis = System.currentTimeMillis();

    /**请求位置的事件*/
    public static final int REQUEST_LOCATION_EVENT = 1000;
    /**请求收集wifi信息的事件*/
    public static final int REQUEST_COLLECT_WIFI_EVENT = 1001;


    public static WPRequestEvent obtainEvent(int eventCode){
        WPRequestEvent event = new WPRequestEvent();
        event.eventCode = eventCode;
        return event;
    }

    public int getEvent(){
        return eventCode;
    }



}
