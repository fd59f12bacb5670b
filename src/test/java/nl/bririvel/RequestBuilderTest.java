/*
 * Checks where RequestBuilder puts its parameters: for three calls they go, encoded, into the
 * query string with no body; for account creation they go into the form body only, with the URL
 * left bare. It also covers a builder without a URL or with an empty one, which gives no request
 * and queues nothing.
 */
package nl.bririvel;

import static org.junit.Assert.*;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.GsonRequest;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.BooleanResponse;

/** RequestBuilder: where the parameters go for each method, and the empty URL. */
@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {

    /**
     * The encoded form of q = "a b&é" and id = 5: space becomes '+', '&' becomes %26 and é becomes
     * its UTF-8 bytes %C3%A9; sets are compared because the order is not fixed.
     */
    private static final Set<String> PARAMS = set("q=a+b%26%C3%A9", "id=5");

    @Test
    public void getPutAndDeleteCarryEncodedParametersInTheQueryString() throws Exception {
        for (ApiCall call : new ApiCall[]{ApiCall.MEAL, ApiCall.MEAL_PICKUP, ApiCall.COOK_UNFOLLOW}) {
            GsonRequest r = request(call);
            String[] url = r.getUrl().split("\\?");
            assertEquals(call.getUrl(), url[0]);
            assertEquals(PARAMS, set(url[1].split("&")));
            assertNull(r.getBody());
        }
        // Without parameters the URL carries no '?' part at all.
        assertEquals(ApiCall.MEAL.getUrl(), builder(ApiCall.MEAL).getGsonRequest(BooleanResponse.class).getUrl());
    }

    @Test
    public void postCarriesParametersInTheFormBodyOnly() throws Exception {
        GsonRequest r = request(ApiCall.CREATE_ACCOUNT);
        assertEquals(ApiCall.CREATE_ACCOUNT.getUrl(), r.getUrl());
        assertEquals(PARAMS, set(new String(r.getBody(), "UTF-8").split("&")));
        // Without parameters the POST body is null, not empty.
        assertNull(builder(ApiCall.CREATE_ACCOUNT).getGsonRequest(BooleanResponse.class).getBody());
    }

    @Test
    public void emptyUrlGivesNoRequestAndExecutesNothing() {
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        RequestBuilder none = new RequestBuilder(RuntimeEnvironment.getApplication());
        assertNull(none.getGsonRequest(BooleanResponse.class));
        assertNull(none.setUrl("").getGsonRequest(BooleanResponse.class));
        none.executeRequest(BooleanResponse.class, "t", queue);
        builder(ApiCall.MEAL).executeRequest(BooleanResponse.class, "t", queue);
        int[] queued = {0};
        // cancelAll calls the filter on every queued request; the predicate counts those tagged
        // "t", and only the MEAL builder's one is there, so the count is 1.
        queue.cancelAll(req -> "t".equals(req.getTag()) && ++queued[0] > 0); // counts the queued requests
        assertEquals(1, queued[0]);
    }

    private static RequestBuilder builder(ApiCall call) {
        return new RequestBuilder(RuntimeEnvironment.getApplication()).setCall(call);
    }

    private static GsonRequest request(ApiCall call) {
        return builder(call).addParameter("q", "a b&é").addParameter("id", 5).getGsonRequest(BooleanResponse.class);
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
