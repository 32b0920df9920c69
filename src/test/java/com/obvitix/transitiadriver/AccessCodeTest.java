package com.obvitix.transitiadriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.obvitix.transitiadriver.network.NetworkConstant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AccessCodeTest {

    @Before
    public void pointTheLinesApiAtTheBackend() {
        NetworkConstant.API_URL = Backend.API_URL;
    }

    @Test
    public void emptyAndUnknownCodesAreRefusedAndTheScreenStays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        EditText codeEditText = activity.findViewById(R.id.codeEditText);
        Button confirmButton = activity.findViewById(R.id.code_contactBtn);

        // Blank codes (only the emptiness check trims) are refused at once, with no query.
        for (String blank : new String[]{"", "   "}) {
            codeEditText.setText(blank);
            confirmButton.performClick();
            assertEquals("Please fill in correct code", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        }

        String unknown = "unknown-" + UUID.randomUUID();
        assertEquals(0, Backend.find("AccessCode", new JSONObject().put("code", unknown)).length());
        ShadowToast.reset();
        codeEditText.setText(unknown);
        confirmButton.performClick();
        Dialog progressDialog = ShadowDialog.getLatestDialog();
        assertTrue(progressDialog.isShowing());
        assertEquals(0, ShadowToast.shownToastCount());

        Backend.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Wrong or Expired Code", ShadowToast.getTextOfLatestToast());
        assertFalse(progressDialog.isShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccessFragment);
    }
}
