/*
 * Robolectric tests of CollapsingTopicsActivity, the topic list of one module, opened from
 * MainActivity with the shared helpers. A module that is not bought opens as a preview with a
 * subscribe panel. That panel's button, or a finished demo test, sends MainActivity to the payment
 * page. A bought module hides the panel, and its search filters the topics.
 */
package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A module's topic list (CollapsingTopicsActivity): header, subscribe panel of previews, search. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    @Test
    public void previewShowsTheSubscribePanelWhoseButtonOpensThePaymentPage() {
        MainActivity main = enter("j8-preview");
        tapAndAccept(main, OFFER, 13);
        Intent request = opened(main);
        CollapsingTopicsActivity preview = topics(request, 1);
        assertEquals("Psicotécnicos", text(preview, R.id.title));
        waitFor(() -> preview.findViewById(R.id.subscribe).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) preview.findViewById(R.id.image)).getDrawable());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.locked).getVisibility());
        assertEquals("Subscribe for 3 months at 19.99", text(preview, R.id.subscribe));
        // The monthly price is the total over three months: 19.99 / 3 = 6.663, shown as 6.66.
        assertEquals("6.66 per month", text(preview, R.id.price_month));

        preview.findViewById(R.id.subscribe).performClick();
        // Subscribing finishes the preview with a result meant for MainActivity.
        assertTrue(preview.isFinishing());
        // Robolectric does not deliver activity results on its own, so the preview's result is fed
        // to main by hand. Main then opens the payment page with the module and the account's
        // e-mail.
        shadowOf(main).receiveResult(request, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals("https://app.example/pay?app=icnp&module=13&email=j8-preview@example.com", opened(main).getDataString());
    }

    @Test
    public void aFinishedPreviewTestOpensThePaymentPageOfItsModule() {
        MainActivity main = enter("j8-demo");
        tapAndAccept(main, GENERAL, 15);
        CollapsingTopicsActivity preview = topics(opened(main), 2);
        TestActivity demo = take(preview, 0, 0, 0, 0);
        finish(demo);
        // Handing the finished demo back to main opens the payment page for the module named in
        // the asserted link.
        handBack(main, preview, demo);
        assertEquals("https://app.example/pay?app=icnp&module=1&email=j8-demo@example.com", opened(main).getDataString());
    }

    @Test
    public void boughtTopicsHaveNoPanelAndTheSearchFiltersThem() {
        CollapsingTopicsActivity activity = boughtTopics("j8-bought", GENERAL, 8);
        assertEquals("Temario general", text(activity, R.id.title));
        waitFor(() -> ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.subscribe).getVisibility());

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        RecyclerView list = activity.findViewById(R.id.list);
        // setQuery with false filters without submitting; "simulacro" matches three of the eight
        // topics, and an empty query brings all eight back.
        search.setQuery("simulacro", false);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
    }
}
