/*
 * Exercises GsonRequest in two ways: through RequestBuilder against the stub backend held by a
 * fresh AppHost per test, and directly for its body and retry settings. send gives the builder
 * listeners that store the result in ok or err, then waits up to five seconds for either, and the
 * assertions read those fields afterwards.
 */
package nl.bririvel;

import static org.junit.Assert.*;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.GsonRequest;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.AuthenticateResponse;
import nl.bririvel.backend.models.Meal;

/** GsonRequest against the stub backend: what reaches which listener, and the retry policy. */
@RunWith(RobolectricTestRunner.class)
public class GsonRequestTest {
    private AppHost host;
    /**
     * Stays null unless the success listener fires; err likewise waits on the error listener.
     */
    private Object ok;
    private VolleyError err;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void bodyNotMatchingTheClassIsAParseError() {
        // meal_type answers an object; a list is asked for.
        send(new RequestBuilder(host.app).setCall(ApiCall.MEAL_TYPES), Meal[].class);
        assertTrue(err instanceof ParseError);
        assertNull(ok);
    }

    @Test
    public void oauthErrorBodyReachesTheErrorListener() {
        // Before the models Error was imported, deliverError read this body as java.lang.Error and Gson threw.
        send(new RequestBuilder(host.app).setCall(ApiCall.GRANT_ACCESS_TOKEN).addParameter("grant_type", "password")
                .addParameter("username", "anna@example.nl").addParameter("password", "fout"), AuthenticateResponse.class);
        assertNull(ok);
        assertEquals(400, err.networkResponse.statusCode);
        assertTrue(new String(err.networkResponse.data).contains("invalid_grant"));
    }

    @Test
    public void jsonBodyIsSentAsJsonAndFormParametersAsForm() throws Exception {
        GsonRequest<Meal> r = new GsonRequest<>(Request.Method.POST, ApiCall.MEAL_CREATE.getUrl(), Meal.class, null, null);
        // Without a body the request reports a form-encoded type; setting a map switches it to
        // JSON, with the body holding that map serialised as UTF-8.
        assertTrue(r.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        r.setBody(Collections.singletonMap("title", "soep"));
        assertEquals("application/json; charset=utf-8", r.getBodyContentType());
        assertEquals("{\"title\":\"soep\"}", new String(r.getBody(), "UTF-8"));
    }

    @Test
    public void retryPolicyIsAlwaysMyRetryPolicy() {
        GsonRequest<Meal> r = new GsonRequest<>(Request.Method.POST, ApiCall.MEAL_CREATE.getUrl(), Meal.class, null, null);
        // The policy passed in asks for 2.5 s and three retries, yet the getter must return a
        // MyRetryPolicy with 10 s, so setRetryPolicy cannot replace it.
        r.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2f));
        RetryPolicy policy = r.getRetryPolicy();
        assertTrue(policy instanceof MyRetryPolicy);
        assertEquals(10000, policy.getCurrentTimeout());
        try {
            // retry has to rethrow on the first failure; returning normally would let Volley send
            // the request again.
            policy.retry(new VolleyError());
            fail("a failed request must not be sent again");
        } catch (VolleyError expected) {
        }
    }

    @SuppressWarnings("unchecked")
    private void send(RequestBuilder b, Class<?> clazz) {
        b.setOnSuccessListener(r -> ok = r).setOnErrorListener(e -> err = e).executeRequest(clazz);
        // Either listener ends the wait; if neither fires within 5000 ms the test fails here.
        assertTrue(host.waitFor(() -> ok != null || err != null, 5000));
    }
}
