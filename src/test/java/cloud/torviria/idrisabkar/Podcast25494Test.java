/*
 * Opens the podcast list activity through AppHost and checks that its toolbar shows the activity
 * title string; tearDown closes the host after the test.
 */
package cloud.torviria.idrisabkar;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25494Test {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void startShowsTheTitleInTheToolbar() {
        Podcast25494 activity = host.open(Podcast25494.class);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Compares with getString, so the check holds in any locale.
        assertEquals(activity.getString(R.string.Podcast25494_activity_title), toolbar.getTitle().toString());
    }
}
