/*
 * Checks that PeltabexContentHint.from maps the exact lower-case type names and falls back to
 * UNKNOWN. It also checks that UserAttributeConnector returns each declared attribute's default
 * and stores and reads back each type. Undeclared keys, or a value of the wrong type, must throw
 * IllegalArgumentException.
 */
package com.peltabex.android.marketing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.peltabex.android.Peltabex;
import com.peltabex.android.analytics.internal.action.ActionContext;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.marketing.PeltabexContentHint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UserAttributeConnectorTest {

    @Test
    public void contentHintTypesMapByName() {
        assertEquals(PeltabexContentHint.Type.ANNOUNCEMENT, PeltabexContentHint.from("announcement"));
        assertEquals(PeltabexContentHint.Type.VIRTUAL_GOODS_PROMOTION, PeltabexContentHint.from("virtual_goods_promotion"));
        assertEquals(PeltabexContentHint.Type.MEDIATION, PeltabexContentHint.from("mediation"));
        // Matching is case-sensitive, so a capitalised name gives UNKNOWN, as does null.
        assertEquals(PeltabexContentHint.Type.UNKNOWN, PeltabexContentHint.from("Announcement"));
        assertEquals(PeltabexContentHint.Type.UNKNOWN, PeltabexContentHint.from(null));
    }

    @Test
    public void connectorReadsManifestDefaultsAndWritesEachType() {
        ActionContext actionContext = new ActionContext(Peltabex.createContext(RuntimeEnvironment.getApplication()));
        UserAttributeConnector connector = new UserAttributeConnector(actionContext);
        assertEquals("Player", connector.getString("nickname"));
        assertEquals(Integer.valueOf(1), connector.getInteger("level"));
        assertFalse(connector.getBoolean("payer"));
        assertEquals(Float.valueOf(0f), connector.getFloat("progress"));
        assertEquals(new Date(0), connector.getDatetime("last_login"));

        connector.put("nickname", "Rin");
        connector.put("level", 12);
        connector.put("payer", Boolean.TRUE);
        connector.put("progress", 0.75f);
        // 90,061,000 ms is one day, one hour, one minute and one second after the epoch.
        connector.put("last_login", new Date(90061000L));
        // Reading through PeltabexUserAttributes shows the connector writes to the store that
        // class reads.
        assertEquals("Rin", PeltabexUserAttributes.getString(actionContext.mPeltabex, "nickname"));
        assertEquals(Integer.valueOf(12), connector.getInteger("level"));
        assertEquals(Boolean.TRUE, connector.getBoolean("payer"));
        assertEquals(Float.valueOf(0.75f), connector.getFloat("progress"));
        assertEquals(new Date(90061000L), connector.getDatetime("last_login"));

        // Undeclared keys and keys declared with another type are refused.
        for (Runnable call : new Runnable[] {
                () -> connector.getString("undeclared"),
                () -> connector.put("undeclared", 1),
                () -> connector.getString("level"),
                () -> connector.put("nickname", 5)}) {
            try {
                call.run();
                // fail throws an AssertionError, which the catch below doesn't take, so any call
                // that returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // The refused put of 5 left the stored nickname as it was.
        assertEquals("Rin", connector.getString("nickname"));
    }
}
