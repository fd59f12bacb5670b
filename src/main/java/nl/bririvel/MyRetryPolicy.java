package nl.bririvel;

import com.android.volley.DefaultRetryPolicy;

/**
 * 10 s timeout and no retries: a retried POST or PUT would be carried out twice.
 */
public class MyRetryPolicy extends DefaultRetryPolicy {

	public MyRetryPolicy() {
		// 10000 ms timeout, 0 retries, backoff multiplier 1 (never applied without retries).
		super(10000, 0, 1f);
	}
}
