package de.talvizo.dewpointandroid;

import static de.talvizo.dewpointandroid.AppTestSupport.clickBeside;
import static de.talvizo.dewpointandroid.AppTestSupport.text;
import static de.talvizo.dewpointandroid.AppTestSupport.type;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void typedValuesAreCalculatedAndComeBackAfterRestart() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        type(a, R.id.txtTemperatureIn, "20.0");
        type(a, R.id.txtHumidityIn, "50");
        type(a, R.id.txtTemperatureOut, "5.0");
        type(a, R.id.txtHumidityOut, "80");

        // dew point outside 1.8 °C; at 20 °C that air holds 30 %
        assertEquals("30", text(a, R.id.txtHumidityNew));
        assertEquals("9.2", text(a, R.id.txtDewpointInside));
        assertEquals("1.8", text(a, R.id.txtDewPointOutside));
        assertEquals("Lüften möglich", text(a, R.id.txtMainWindowHint));
        assertEquals("5 min lüften", text(a, R.id.txtMainAiringTime));

        // "+" beside the outdoor humidity: 81 %, and the result follows
        clickBeside(a, R.id.txtHumidityOut, 1);
        assertEquals("81", text(a, R.id.txtHumidityOut));
        assertEquals("2.0", text(a, R.id.txtDewPointOutside));

        // an empty field leaves the results as they were
        type(a, R.id.txtTemperatureOut, "");
        assertEquals("2.0", text(a, R.id.txtDewPointOutside));
        type(a, R.id.txtTemperatureOut, "5.0");

        // a turn of the device restores the bars with the values they showed
        c.recreate();
        assertEquals("81", text(c.get(), R.id.txtHumidityOut));
        assertEquals("2.0", text(c.get(), R.id.txtDewPointOutside));

        // a field left empty keeps its stored value, and the fields after it are still saved
        type(c.get(), R.id.txtTemperatureIn, "");
        type(c.get(), R.id.txtHumidityOut, "90");
        c.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("20.0", text(again, R.id.txtTemperatureIn));
        assertEquals("90", text(again, R.id.txtHumidityOut));
        assertEquals("3.5", text(again, R.id.txtDewPointOutside));
    }
}
