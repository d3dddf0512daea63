/*
 * Checks JsonUtils in both directions on three kinds of input: a generic Box whose list holds a
 * null, a fully set PatcherSettings passed through getBytes and then fromBytes, and JSON that
 * leaves keys out. The first test expects nulls inside arrays and lists to be kept. The last test
 * expects null fields to be dropped on write and absent keys to leave fields at their default
 * values on read.
 */
package ds.utils;

import static org.junit.Assert.*;

import ds.nfm.addons.launcher.PatcherSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class JsonUtilsTest {
    /**
     * The list's element type is the type variable T, so reading with the raw Box.class gives no
     * concrete element type.
     */
    public static class Box<T> {
        ArrayList<T> items;

        public ArrayList<T> getItems() {
            return items;
        }

        public void setItems(ArrayList<T> items) {
            this.items = items;
        }
    }

    @Test
    public void typeVariableListsAndNullElementsRoundTrip() throws Exception {
        Box<String> box = new Box<>();
        box.setItems(new ArrayList<>(Arrays.asList("a", null)));
        // The exact string fixes the compact form: no spaces, and a null list element is written
        // as null and not dropped.
        assertEquals("{\"items\":[\"a\",null]}", new String(JsonUtils.getBytes(box, Box.class), StandardCharsets.UTF_8));

        // The element {} has no concrete target type, so the test checks only the list size and
        // that the null stays null.
        Box<?> back = JsonUtils.deserialize("{\"items\":[{},null]}", Box.class);
        assertEquals(2, back.getItems().size());
        assertNull(back.getItems().get(1));
        // With a concrete String component type, both the value and the null element must come
        // back in order.
        assertArrayEquals(new String[] {"a", null}, JsonUtils.deserialize("[\"a\",null]", String[].class));
    }

    @Test
    public void settingsRoundTrip() throws Exception {
        PatcherSettings settings = new PatcherSettings();
        settings.setInstMode(PatcherSettings.MANAGED);
        settings.setInstDir("/games/nfm");
        settings.setJreTarget(PatcherSettings.CUSTOM_JRE);
        settings.setJreDir("/opt/jre8");
        settings.setUseProxies(false);
        settings.setAutoStart(true);

        // Each of the six values set above must come back unchanged from the bytes.
        PatcherSettings back = JsonUtils.fromBytes(JsonUtils.getBytes(settings, PatcherSettings.class), PatcherSettings.class);
        assertEquals(PatcherSettings.MANAGED, back.getInstMode());
        assertEquals("/games/nfm", back.getInstDir());
        assertEquals(PatcherSettings.CUSTOM_JRE, back.getJreTarget());
        assertEquals("/opt/jre8", back.getJreDir());
        assertFalse(back.isUseProxies());
        assertTrue(back.isAutoStart());
    }

    @Test
    public void nullValuesAreLeftOutAndMissingKeysKeepTheConstructorValue() throws Exception {
        // A default-constructed PatcherSettings is expected to have jreDir and instDir unset, so
        // neither key may appear in the output.
        String json = new String(JsonUtils.getBytes(new PatcherSettings(), PatcherSettings.class), StandardCharsets.UTF_8);
        assertFalse(json.contains("jreDir"));
        assertFalse(json.contains("instDir"));

        // Only jreTarget is given. useProxies is expected to read true and jreDir null, although
        // neither key is in the JSON.
        PatcherSettings back = JsonUtils.deserialize("{\"jreTarget\": 2}", PatcherSettings.class);
        assertEquals(PatcherSettings.BUNDLED_JRE, back.getJreTarget());
        assertTrue(back.isUseProxies());
        assertNull(back.getJreDir());
    }
}
