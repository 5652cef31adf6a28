/*
 * Lets one component start an activity and block until that activity answers, with the answer
 * carried back as a broadcast. callActivityForResult registers a receiver for an action built from
 * the caller's process and thread ids, attaches a reply intent to the call and waits. An activity
 * extending this class picks up that reply intent in onCreate. setCallResult stores the answer and
 * finish sends the reply with it, while onDestroy sends an empty reply if finish never did, so the
 * waiting caller is released either way.
 */
package by4a.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

public class CallableActivity extends Activity {

	private static final String EXTRA_CALL_RESULT = "by4a.call_result";
	private static final String EXTRA_EXTRA_PERM2RCV = "by4a.security";
	/**
	 * Last answer from setCallResult; its entries are copied into the reply when finish runs.
	 */
	private Bundle result;
	/**
	 * Reply intent taken from the launching intent. It is null when the activity was not started
	 * through callActivityForResult, or once finish has sent the reply.
	 */
	private Intent result_intent;
	/**
	 * Permission a receiver must hold to get the reply, as chosen by the caller.
	 */
	private String permission_to_receive;

	public void setCallResult(Bundle result) {
		this.result = result;
		Intent intent = new Intent();
		intent.putExtras(result);
		// Also sets the standard activity result, so callers using startActivityForResult get the
		// same Bundle.
		setResult(RESULT_OK, intent);
	}

	public void finish() {
		if(result_intent != null) {
			if(result != null) {
				result_intent.putExtras(result);
			}
			
			// Only dynamically registered receivers, such as the caller's ResponseReceiver, get
			// the reply.
			result_intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			sendBroadcast(result_intent, permission_to_receive);
			// Cleared so onDestroy does not send a second reply.
			result_intent = null;
		}

		super.finish();
	}

	public void onDestroy() {
		// Destroyed without finish(), e.g. removed from recents: the caller is answered with no result.
		if(result_intent != null && !isChangingConfigurations()) {
			result_intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			sendBroadcast(result_intent, permission_to_receive);
		}
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Intent myIntent = getIntent();
			if(myIntent == null)
				return;
			
			result_intent = myIntent.getParcelableExtra(EXTRA_CALL_RESULT);
			if(result_intent == null)
				return;
			
			permission_to_receive = result_intent.getStringExtra(EXTRA_EXTRA_PERM2RCV);
			// Removed so the permission name is not broadcast back along with the answer.
			result_intent.removeExtra(EXTRA_EXTRA_PERM2RCV);
		}
		catch(Throwable t) {
			t.printStackTrace();
			// A failure during setup ends the activity; finish still replies if the reply intent
			// was already read.
			finish();
		}
	}
	
	public static Bundle callActivityForResult(Context context, Intent call) {
		return callActivityForResult(context, call, null, null);
	}
	
	/**
	 * Blocks the calling thread until the reply arrives. The receiver is registered with no
	 * handler, so its onReceive runs on the main thread; calling this from the main thread would
	 * therefore wait forever. permission2Send must be held by the replying side, while
	 * permission2Receive travels in the reply intent and is required of the receiver. Returns the
	 * reply's extras, or null when no reply came.
	 */
	public static Bundle callActivityForResult(Context context, Intent call, String permission2Send, String permission2Receive) {
		ResponseReceiver rr = new ResponseReceiver();
		
		// The action, for example "1234:1240", differs for each calling thread in the process, so
		// concurrent calls from different threads get separate receivers.
		Intent reply_intent = new Intent(Process.myPid() + ":" + Process.myTid());
		reply_intent.setPackage(context.getPackageName());
		reply_intent.putExtra(EXTRA_EXTRA_PERM2RCV, permission2Receive);

		context.registerReceiver(rr, new IntentFilter(reply_intent.getAction()), permission2Send, null);
		// The call always starts in a new task, which also allows starting it from a context that
		// is not an activity.
		call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		call.putExtra(EXTRA_CALL_RESULT, reply_intent);
		try {
			rr.startAndWait(context, call);
		} finally {
			// Unregistered even if waiting throws, so the receiver does not outlive the call.
			context.unregisterReceiver(rr);
		}
		// The extra is removed so the caller's intent can be reused.
		call.removeExtra(EXTRA_CALL_RESULT);
		
		return rr.result;
	}

	private static final class ResponseReceiver extends BroadcastReceiver {

		private Bundle result;
		private boolean answered;

		/**
		 * On API levels above 28 without the overlay permission, returns without starting
		 * anything, leaving result null. Otherwise waits on this object's monitor until onReceive
		 * sets answered; an interrupt ends the wait early.
		 */
		public synchronized void startAndWait(Context context, Intent call) {
			if(Build.VERSION.SDK_INT > 28 && !Settings.canDrawOverlays(context))
				return;

			context.startActivity(call);

			try {
				while(!answered)
					wait();
			}
			catch(Throwable ignore) {}
		}

		public synchronized void onReceive(Context context, Intent intent) {
			// Carries the entries of the Bundle passed to setCallResult, if one was set before the
			// reply was sent.
			result = intent.getExtras();
			answered = true;
			notify();
		}

	}

}
