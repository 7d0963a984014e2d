/*
 * Checks that the password dialog shows the title it is given and, when its confirm button is
 * clicked, passes the typed text to the listener's sure callback and then closes. The listener
 * records every callback in one list, so a single assertion covers both which callback ran and
 * with what text.
 */
package com.calvibex.audio.system.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PwdDialogTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void handsTheTypedTextOver() {
        // Collects each callback in order; a cancel call would add "cancel", so the one-element
        // check also proves cancel never ran.
        final List<String> got = new ArrayList<>();
        PwdDialog dialog = new PwdDialog(Robolectric.setupActivity(Activity.class), R.style.Dialog_NoTitle);
        dialog.setTitle("Password");
        dialog.show();
        dialog.setButtonClickListener(new PwdDialog.ButtonClickListener() {
            public void sure(String pwd) { got.add(pwd); }
            public void cancel() { got.add("cancel"); }
        });
        assertEquals("Password", ((TextView) dialog.findViewById(R.id.title_textview)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("1234");
        dialog.findViewById(R.id.sure).performClick();
        assertEquals(Arrays.asList("1234"), got);
        assertFalse(dialog.isShowing());
    }
}
