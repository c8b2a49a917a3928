package de.velvalio.tablano.ppm10xx;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This plugin provides access to PPM Commander via the ContentProvider API of Android.
 *
 * It connects e.g. GNSS data with the web view the plugin is loaded in.
 */
public class Ppm10xx extends CordovaPlugin
{
	private GNSSDataObserver observer;

	public Ppm10xx()
	{
		Log.i( "PPM", "PPM10xx - Constructor" );
	}

	@Override
	public void initialize( CordovaInterface cordova, CordovaWebView webView )
	{
		super.initialize( cordova, webView );
		Log.i( "PPM", "PPM10xx - Initialize" );
	}

	@Override
	public boolean execute( String action, JSONArray args, final CallbackContext callbackContext ) throws JSONException
	{
		// Choose what to do
		switch( action )
		{
			case "connect":
				connect( args, callbackContext );
				break;
			case "disconnect":
				disconnect( args, callbackContext );
				break;
			default:
				Log.w( "PPM10", "Unknown action: " + action );
				return false;
		}
		return true;
	}

	/**
	 * Sends data to the frontend using JavaScript.
	 * @param msg The message to forward
	 */
	void notifyJavascript( final String msg )
	{
		// Make sure the call happens on the UI thread.
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			 public void run()
			{
				// msg is inserted unquoted as a JavaScript expression. Callers therefore pass an
				// object literal whose string values are already escaped, as error and info do.
				String js = "if (typeof window.tablanoppm10xx.notify === 'function') window.tablanoppm10xx.notify(" + msg + ");";
				webView.loadUrl( "javascript:" + js );
			}
		} );
	}

	private enum MsgType
	{
		NMEA,
		STATE_CHANGED
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJs( String value )
	{
		if( value == null )
			return null;
		// Backslashes are escaped first; otherwise the backslashes added for quotes and line
		// breaks would be doubled. Example: it's becomes it\'s.
		return value.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
	}

	public void sendMessageToFrontend( final String msg, MsgType type )
	{
		// Only null is dropped; an empty string is still sent.
		if( msg == null )
		{
			Log.w( "PPM10", "Not sending empty message to frontend" );
			return;
		}

		final String escaped = escapeJs( msg );
		final String jsString;
		if( type == MsgType.NMEA )
		{
			jsString = "if (typeof window.tablanoppm10xx.onMessage === 'function') window.tablanoppm10xx.onMessage('" + escaped + "');";
		}
		else if( type == MsgType.STATE_CHANGED )
		{
			jsString = "if (typeof window.tablanoppm10xx.onStateChanged === 'function') window.tablanoppm10xx.onStateChanged('" + escaped + "');";
		}
		else
		{
			Log.w( "PPM10", "Unknown type: " + type );
			return;
		}

		// Make sure the message is send in the context of the UI thread.
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				webView.loadUrl( "javascript:" + jsString );
			}
		} );
	}

	private void error( String msg, String domain )
	{
		notifyJavascript( String.format( "{ error:'%s', domain:'%s' }", escapeJs( msg ), escapeJs( domain ) ) );
	}

	private void info( String msg, String domain )
	{
		notifyJavascript( String.format( "{ info:'%s', domain:'%s' }", escapeJs( msg ), escapeJs( domain ) ) );
	}

	private void connect( JSONArray args, CallbackContext callbackContext ) throws JSONException
	{
		Log.i( "PPM", "connect() on PPM10xx" );

		// Created once and reused, so disconnect unregisters the same instance that connect
		// registered.
		if( observer == null )
			observer = new GNSSDataObserver( cordova.getContext() );

		ContentResolver r = cordova.getContext().getContentResolver();
		// If registration throws, the frontend is told "disconnected" but the callback still
		// succeeds. The JS side learns the outcome only through onStateChanged.
		try
		{
			r.registerContentObserver( GNSSDataContract.DataGGA.CONTENT_URI, false, observer );
			r.registerContentObserver( GNSSDataContract.DataGST.CONTENT_URI, false, observer );
		}
		catch( Exception ex )
		{
			Log.w( "PPM", "Could not register ContentObserver. Probably PPM Commander is not installed: " + ex.getMessage() );
			sendMessageToFrontend( "disconnected", MsgType.STATE_CHANGED );
			callbackContext.success();
			return;
		}

		// PPM Commander is installed

		// Set up a timer that is started now and stopped if the first message is received
		final Timer t = new Timer();
		// Reports "disconnected" if no sentence arrives within 2000 ms. The first sentence cancels
		// it.
		t.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				sendMessageToFrontend( "disconnected", MsgType.STATE_CHANGED );
				t.cancel();
			}
		}, 2000 );

		// Wait for the first message
		observer.setNmeaObserver( nmea ->
		{
			// Runs once. It cancels the timeout, reports "connected", forwards this first
			// sentence, then replaces itself with a plain forwarder.
			t.cancel();
			sendMessageToFrontend( "connected", MsgType.STATE_CHANGED );
			sendMessageToFrontend( nmea, MsgType.NMEA );
			observer.setNmeaObserver( sentence -> sendMessageToFrontend( sentence, MsgType.NMEA ) );
		} );

		callbackContext.success();
	}

	private void disconnect( JSONArray args, CallbackContext callbackContext ) throws JSONException
	{
		Log.i( "PPM", "disconnect() on PPM10xx" );
		ContentResolver r = cordova.getContext().getContentResolver();
		try
		{
			// One call removes the observer from both registered URIs.
			r.unregisterContentObserver( observer );
		}
		catch( Exception e)
		{
			Log.d( "PPM", "Could not unregister content observer", e );
		}

		sendMessageToFrontend( "disconnected", MsgType.STATE_CHANGED );
		callbackContext.success();
	}
}
