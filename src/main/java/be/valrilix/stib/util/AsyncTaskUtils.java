/*
 * Runs an AsyncTask after a delay by posting to a handler on the main looper, so execute is always
 * called on the main thread, whichever thread schedules it.
 */
package be.valrilix.stib.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/** Various helper methods to ease working with AsyncTasks. */
public class AsyncTaskUtils {
	
	private static final Handler handler = new Handler(Looper.getMainLooper());
	
	@SafeVarargs
	public static <Params, Progress, Result> void executeDelayed(long delayMillis, final AsyncTask<Params, Progress, Result> task, final Params... params) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				task.execute(params);
			}
		}, delayMillis);
	}

}
