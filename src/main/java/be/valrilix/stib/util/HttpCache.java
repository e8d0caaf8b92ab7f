package be.valrilix.stib.util;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Utility class to simplify working with cached HTTP connections using OkHttp. */
public class HttpCache {

	private static final SingletonHolder<HttpCache, Context> holder = new SingletonHolder<HttpCache, Context>() {
		@Override
		protected HttpCache create(Context context) {
			return new HttpCache(context);
		}
	};
	
	private final OkHttpClient client;

	private HttpCache(Context context) {
		File cacheDir = context.getApplicationContext().getCacheDir();
		// Timeouts are 10 s, and the disk cache is 5 MiB (5 * 1024 * 1024 bytes) under
		// "okhttp-cache". When there is no cache dir, no cache is used.
		client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).cache(cacheDir == null ? null : new Cache(new File(cacheDir, "okhttp-cache"), 5 * 1024 * 1024)).build();
	}
	
	/**
     * Parses the maximum cache age from the response headers.
     * @param response The HTTP response whose expiration delay is wanted.
     * @param minimumExpirationDelay Minimum expiration delay to return even if the response is already expired.
     * @return Expiration delay in milliseconds.
     */
    public static long getMaxAge(Response response, long minimumExpirationDelay) {
        long responseMillis;
        long maxAgeMillis;

        final int maxAgeSeconds = response.cacheControl().maxAgeSeconds();

        // max-age takes precedence over Expires. Expires is measured from the Date header, or from
        // response.receivedResponseAtMillis() when Date is absent.
        if (maxAgeSeconds != -1) {
            maxAgeMillis = maxAgeSeconds * 1000L;
        } else {
        	final Headers headers = response.headers();
            final Date expires = headers.getDate("Expires");
            if (expires != null) {
                final Date servedDate = headers.getDate("Date");
                responseMillis = servedDate != null ? servedDate.getTime() : response.receivedResponseAtMillis();
                maxAgeMillis = expires.getTime() - responseMillis;
            } else {
                maxAgeMillis = 0;
            }
        }

        // A negative delta from an already expired Expires is raised to the minimum; for example,
        // -5000 with a minimum of 30000 gives 30000.
        return Math.max(maxAgeMillis, minimumExpirationDelay);
    }
	
	public static HttpCache getInstance(Context context) {
		return holder.getInstance(context);
	}
		
	public Response get(String url) throws IOException {
		return fetch(url, CachePolicy.DISABLED);
	}
	
	public Response fetch(String url, CachePolicy policy) throws IOException {
		Request.Builder builder = new Request.Builder();
		switch (policy) {
		case DISABLED:
			// Force fresh data and ignore cache
			builder.cacheControl(new CacheControl.Builder().noCache().noStore().build());
			break;
		case ALLOW_STALE:
			// Allow expired data as a fallback
			builder.cacheControl(new CacheControl.Builder().maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS).build());
			break;
		case REVALIDATE:
			// Perform cache revalidation
			builder.cacheControl(new CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build());
			break;
        case NORMAL:
            break;
		}
		Request request = builder.url(url).build();
		Response response = client.newCall(request).execute();
		// A non-success response has its body closed before throwing, so the connection is not
		// leaked; the caller owns and must close successful responses.
		if (!response.isSuccessful()) {
			response.body().close(); // Release data
			throw new IOException("Server returned response code: " + response.code());
		}
		return response;
	}
	
	public void clearCache() throws IOException {
		Cache cache = client.cache();
		if (cache != null) {
			cache.evictAll();
		}
	}
	
	public enum CachePolicy {
		/**
		 * NORMAL adds no cache-control and leaves behaviour to the response headers.
		 */
		DISABLED, NORMAL, ALLOW_STALE, REVALIDATE
	}

}
