/*
 * Checks that the data object of a content keeps typed properties apart and turns recorded events
 * into trigger runs. Each getter and each per-type JSON view holds only values of its own type.
 * Events are mapped to trigger names with putDispatch, and a recording action per trigger captures
 * the order in which the content runs them, destroy included.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.marketing.PeltabexData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataImplTest {

    @Test
    public void propertiesAndRecordedEventsRunTheMappedTriggersActions() throws Exception {
        // The content is built through the real marketing extension, so the triggers below run on
        // a content the factory created. The "no_view" provider needs no web view.
        MarketingContent<?> content = ((PeltabexMarketingExtension) Peltabex.createContext(RuntimeEnvironment.getApplication())
                .getPeltabexExtension("com.peltabex.extension.marketing")).getComponent().contentFactory()
                .createContent(MarketingContentTest.content("c1", "no_view", "main_menu"));
        DataImpl data = new DataImpl(content);
        data.putProperty("title", "Sale");
        data.putProperty("count", 3);
        data.putProperty("big", Boolean.TRUE);
        data.putProperty("ratio", 0.5f);
        // The color's string form matches the second constructor argument: 0x44112233 is printed
        // as "#44112233".
        data.putProperty("tint", new PeltabexData.Color(PeltabexData.Color.toARGB("#11223344"), 0x44112233));
        data.putProperty("banner", new PeltabexData.Image(600, 454, "a.png"));
        assertEquals("Sale", data.getString("title"));
        assertEquals(Integer.valueOf(3), data.getInt("count"));
        assertEquals(Float.valueOf(0.5f), data.getFloat("ratio"));
        // Typed getters do not convert. An int stored under "count" reads as null through
        // getString.
        assertNull(data.getString("count"));
        assertEquals("#44112233", data.getColor("tint").toString());
        // Each per-type view lists only the properties stored with that type, so "title", "ratio"
        // and the others are absent here.
        assertEquals("{\"count\":3}", data.getIntProperties().toString());
        assertEquals("{\"big\":true}", data.getBooleanProperties().toString());
        assertEquals("{\"tint\":\"#44112233\"}", data.getColorProperties().toString());
        assertEquals("{\"image\":\"a.png\",\"width\":600,\"height\":454}", data.getImage("banner").toString());
        assertEquals(600, data.getImageProperties().getJSONObject("banner").getInt("width"));

        List<String> ran = new ArrayList<>();
        // putDispatch maps an event name to the trigger it should fire. The three built-in events
        // and "finished" each get their own trigger.
        data.putDispatch("content_displayed", "shown");
        data.putDispatch("content_clicked", "clicked");
        data.putDispatch("content_dismissed", "dismissed");
        data.putDispatch("content_finished", "finished");
        data.putDispatch("bonus", "bonus_trigger");
        for (String trigger : new String[] {"shown", "clicked", "dismissed", "finished", "bonus_trigger"}) {
            // Every trigger gets one recording action, so the shared list shows which triggers
            // fired and in what order.
            content.appendTriggeredActionList(trigger, new RecordingAction(trigger, ran));
        }
        data.recordImpressionEvent();
        data.recordClickEvent();
        data.recordDismissEvent();
        // record returns true only for an event that has a mapping. The unmapped event returns
        // false and runs nothing.
        assertTrue(data.record("bonus"));
        assertFalse(data.record("unmapped"));
        data.destroy();
        // The finished trigger comes last, after "bonus", because it only ran when destroy was
        // called.
        assertEquals("[shown, clicked, dismissed, bonus_trigger, finished]", ran.toString());
    }
}
