package com.obsarel.standin;

import static org.junit.Assert.assertTrue;

import com.obsarel.dp680.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Android and a DP680 are stand-ins: mvn test -Dtest=StartApp. It
 * starts the app as App does, lets it connect to the stand-in DP680 and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        App.connected();
        assertTrue(App.until(() -> App.look(App.main.get().findViewById(R.id.btn_mute)) != 0, 1000));
        System.out.println("\n" + App.screen() + "\n");
        App.finish();
    }
}
