/*
 * Drives the feedback screen under Robolectric, with the StubBackend rule answering its network
 * calls. The first test checks that over-long input is cut and a toast is shown. The second checks
 * two things in order: whitespace-only input is refused without contacting the server, and real
 * text then arrives at the server together with device information. Both tests open the activity
 * with KEY_IS_TEMPLATE set to false and reach the input through the EditText found by id be.
 */
package com.belribex.templateandroid.activity;

import static com.belribex.testing.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * The rule gives each test a fresh server and lets the test read what it received through
     * backend.server().
     */
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void textPastTheLimitIsCut() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FeedbackActivity.class).putExtra("KEY_IS_TEMPLATE", false);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        EditText content = activity.findViewById(R.id.be);

        // Builds a 300-character string of 'a': a new char[300] holds only '\0', and replace turns
        // each one into 'a'.
        content.setText(new String(new char[300]).replace('\0', 'a'));

        // Of the 300 characters set, only 250 stay, so the activity drops the last 50 as the text
        // changes; the toast with string bt must be the latest one shown.
        assertEquals(250, content.getText().length());
        assertEquals(context.getString(R.string.bt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyTextIsRefusedAndGoodTextReachesTheBackend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FeedbackActivity.class).putExtra("KEY_IS_TEMPLATE", false);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        EditText content = activity.findViewById(R.id.be);

        // Three spaces count as empty, so the send below is expected to be refused.
        content.setText("   ");
        activity.findViewById(R.id.j0).performClick();
        // The refusal toast may be posted to the main looper, so the looper is drained before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.bs), ShadowToast.getTextOfLatestToast());
        // The refused send must leave the server's feedback list empty, which also means the
        // refusal happens before any request.
        assertTrue(backend.server().feedback().isEmpty());

        content.setText("Export stops at 50 %");
        activity.findViewById(R.id.j0).performClick();
        // The accepted send goes over the network off the main thread, so the test polls until the
        // success toast bw appears rather than asserting at once.
        waitFor(() -> context.getString(R.string.bw).equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, String>> received = backend.server().feedback();
        assertEquals(1, received.size());
        assertEquals("Export stops at 50 %", received.get(0).get("content"));
        // Besides the content field, each request carries a deviceInfo field whose value must
        // contain the text uuid.
        assertTrue(received.get(0).get("deviceInfo").contains("uuid"));
    }
}
