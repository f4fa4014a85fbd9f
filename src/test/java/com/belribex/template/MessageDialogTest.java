/*
 * Checks, under Robolectric, that a MessageDialog given only a positive button shows that button
 * with its text, hides the view i_, and runs the caller's listener when the button is clicked.
 */
package com.belribex.template;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.videoapp.kuaidou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void singleButtonDialogShowsTheButtonItsCallerSetsAndRunsItsAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals yet must record that it ran.
        final boolean[] ran = {false};
        final MessageDialog dialog = new MessageDialog(activity, (byte) 0);
        dialog.setTitleRes(R.string.cs).setMessage(R.string.cq).setPositiveButton(R.string.cr, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ran[0] = true;
                // Dismissing here is what lets the last assertion find the dialog no longer
                // showing.
                dialog.dismiss();
            }
        }).show();

        TextView positive = dialog.findViewById(R.id.i8);
        assertEquals(View.VISIBLE, positive.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.i_).getVisibility());
        assertEquals(activity.getString(R.string.cr), positive.getText().toString());
        positive.performClick();
        assertTrue(ran[0]);
        assertTrue(!dialog.isShowing());
    }
}
