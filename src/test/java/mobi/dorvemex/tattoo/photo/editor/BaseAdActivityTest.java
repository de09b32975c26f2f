package mobi.dorvemex.tattoo.photo.editor;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseAdActivityTest {

    /** Counts the ads that maybeshowAd asks for. */
    static class CountingActivity extends BaseAdActivity {
        int asked;

        @Override
        protected void showAd() {
            asked++;
        }

        @Override
        protected FragmentActivity thisActivity() {
            return this;
        }
    }

    @Test
    public void asksForAnAdOnEveryEighthCall() {
        CountingActivity activity = new CountingActivity();
        // The count is shared by every screen, so it is first run up to an ad.
        while (activity.asked == 0) {
            activity.maybeshowAd();
        }
        for (int call = 1; call < 8; call++) {
            activity.maybeshowAd();
            assertEquals(1, activity.asked);
        }
        activity.maybeshowAd();
        assertEquals(2, activity.asked);
    }
}
