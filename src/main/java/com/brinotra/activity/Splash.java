/*
 * Splash screen that starts push registration, requests an API token and may report the install
 * channel. After two seconds it opens either the first-launch screen or the main screen. The token
 * and channel replies arrive at mHandler2 keyed by GETAPITOKEN and SOURCE. A successful token
 * reply is stored under "API_Token", and a successful channel reply sets the statistics flag to
 * "true". The delayed navigation does not wait for either reply.
 */
package com.brinotra.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends BaseActivity
{
    private final int GETAPITOKEN = 1;
    private final int SOURCE = 2;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.splash );
        PushManager.startWork( this, 0, getResources().getString( R.string.badu_push ) );
        getToken();
        // The channel is reported while the statistics flag is "false" or empty. The flag becomes
        // "true" only after the server answers with m equal to 1, so a failed report is sent again
        // on the next launch.
        if ( new LocalData( this ).getStatistics().equals( "false" ) || TextUtils.isEmpty( new LocalData( this ).getStatistics() ) )
        {
            sendSouce();
        }
        // Navigation runs 2000 ms after onCreate, whether or not the network replies have arrived.
        new Handler().postDelayed( new Runnable()
        {

            @Override
            public void run()
            {
                Intent mIntent;
                LocalData mLocalData = new LocalData( Splash.this );
                // An empty first-launch value marks the very first start. It is set to "false" at
                // once, so the first-launch screen opens only on that start.
                if ( TextUtils.isEmpty( mLocalData.getFrist() ) )
                {
                    mLocalData.setFrist( "false" );
                    mIntent = new Intent( Splash.this, FristLoginActivity.class );
                }
                else
                {
                    mIntent = new Intent( Splash.this, MainActivityV2.class );
                }
                startActivity( mIntent );
                // finish removes the splash from the back stack, so Back does not return to it.
                finish();
            }

        }, 2000 );
    }

    public void getToken()
    {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        new WebAPI( this ).postData( GETAPITOKEN, mHandler2, "https://api.shopping-service.example/APIToken/GetAPIAuthorization", list );
    }

    private Handler mHandler2 = new Handler()
    {

        @Override
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );
            String str = msg.getData().getString( "str" );
            JSONObject obj;
            switch ( msg.what )
            {
                case GETAPITOKEN:
                    try
                    {
                        obj = new JSONObject( str );
                        // When m is not 1, an error note is posted without a handler, so its reply
                        // is never processed.
                        if ( obj.getInt( "m" ) != 1 )
                        {
                            new Thread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                                        list.add( new BasicNameValuePair( "e", "该手机没有获取到APIToken" ) );
                                        new WebAPI( Splash.this ).postData( list, "https://api.shopping-service.example/app/LogSystemError" );
                                    }
                                    catch ( Exception e )
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            } ).start();
                        }
                        else if ( obj.getInt( "m" ) == 1 )
                        {
                            // "at" holds the token that later requests read from "API_Token".
                            String strToken = obj.getString( "at" );
                            new LocalData( Splash.this ).setSharedPreferences( "API_Token", strToken );
                        }
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }
                    break;
                case SOURCE:
                    try
                    {
                        obj = new JSONObject( str );
                        if ( obj.getInt( "m" ) == 1 )
                            new LocalData( Splash.this ).setStatistics( "true" );
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void sendSouce()
    {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add( new BasicNameValuePair( "ct", getSource() ) );
        // The reply is handled in the SOURCE case, which is the only place the statistics flag is
        // set.
        new WebAPI( this ).postData( SOURCE, mHandler2, "https://api.shopping-service.example/app/AddDownCount", list );
    }

    /**
     * @description 获取当前渠道标识
     */
    private String getSource()
    {
        // Stays empty when the package lookup throws. Otherwise it becomes the "UMENG_CHANNEL"
        // meta-data value, which is sent as "ct".
        String msg = "";
        try
        {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA );
            msg = appInfo.metaData.getString( "UMENG_CHANNEL" );
        }
        catch ( PackageManager.NameNotFoundException e1 )
        {
            e1.printStackTrace();
        }
        return msg;
    }
}
