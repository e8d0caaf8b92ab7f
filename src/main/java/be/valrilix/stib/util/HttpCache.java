package be.valrilix.stib.util;

import a.aa;
import a.v;
import a.y;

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
	
	private final v client;

	private HttpCache(Context context) {
		File cacheDir = context.getApplicationContext().getCacheDir();
		// Timeouts are 10 s, and the disk cache is 5 MiB (5 * 1024 * 1024 bytes) under
		// "okhttp-cache". When there is no cache dir, no cache is used.
		client = new v.a_2().a(10, TimeUnit.SECONDS).b(10, TimeUnit.SECONDS).a(cacheDir == null ? null : new a.c(new File(cacheDir, "okhttp-cache"), 5 * 1024 * 1024)).a();
	}
	
	/**
     * Parses the maximum cache age from the response headers.
     * @param response The HTTP response whose expiration delay is wanted.
     * @param minimumExpirationDelay Minimum expiration delay to return even if the response is already expired.
     * @return Expiration delay in milliseconds.
     */
    public static long getMaxAge(aa response, long minimumExpirationDelay) {
        long responseMillis;
        long maxAgeMillis;

        final int maxAgeSeconds = response.l().c();

        // max-age takes precedence over Expires. Expires is measured from the Date header, or from
        // response.n() when Date is absent.
        if (maxAgeSeconds != -1) {
            maxAgeMillis = maxAgeSeconds * 1000L;
        } else {
        	final a.r headers = response.g();
            final Date expires = headers.b("Expires");
            if (expires != null) {
                final Date servedDate = headers.b("Date");
                responseMillis = servedDate != null ? servedDate.getTime() : response.n();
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
		
	public aa get(String url) throws IOException {
		return fetch(url, CachePolicy.DISABLED);
	}
	
	public aa fetch(String url, CachePolicy policy) throws IOException {
		y.a_2 builder = new y.a_2();
		switch (policy) {
		case DISABLED:
			// Force fresh data and ignore cache
			builder.a(new a.d.a_2().a().b().d());
			break;
		case ALLOW_STALE:
			// Allow expired data as a fallback
			builder.a(new a.d.a_2().b(Integer.MAX_VALUE, TimeUnit.SECONDS).d());
			break;
		case REVALIDATE:
			// Perform cache revalidation
			builder.a(new a.d.a_2().a(0, TimeUnit.SECONDS).d());
			break;
        case NORMAL:
            break;
		}
		y request = builder.a(url).a();
		aa response = client.a(request).a();
		// A non-success response has its body closed before throwing, so the connection is not
		// leaked; the caller owns and must close successful responses.
		if (!response.d()) {
			response.h().close(); // Release data
			throw new IOException("Server returned response code: " + response.c());
		}
		return response;
	}
	
	public void clearCache() throws IOException {
		a.c cache = client.g();
		if (cache != null) {
			cache.a();
		}
	}
	
	public enum CachePolicy {
		/**
		 * NORMAL adds no cache-control and leaves behaviour to the response headers.
		 */
		DISABLED, NORMAL, ALLOW_STALE, REVALIDATE
	}

}
