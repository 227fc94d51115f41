/*
 * Checks that loading the channel list drops unavailable and unmatched entries, gives a numberless
 * channel a number, applies catalog overrides, clears logos that don't belong to the channel, and
 * sorts by number. It then checks that losing the session raises SessionExpired while all() still
 * returns the last loaded list.
 */
package com.allalix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChannelsTest extends AppTest {

    @Test
    public void loadFiltersOverridesChecksLogosAndSorts() throws Exception {
        serve();
        write("channels.json", "["
                + "{\"id\": \"ch10\", \"number\": 10, \"name\": \"B\", \"category\": \"\", \"logo\": \"/channel-logos/ch10.png\"},"
                + "{\"id\": \"ch2\", \"number\": 10, \"name\": \"A\", \"category\": \"News\", \"logo\": \"/channel-logos/ch9.png\"},"
                + "{\"id\": \"ch3\", \"number\": 3, \"name\": \"C\", \"available\": false},"
                + "{\"id\": \"x5\", \"number\": 5, \"name\": \"D\"},"
                + "{\"id\": \"ch4\", \"name\": \"E\", \"logo\": \"https://elsewhere/ch4.png\"}]");
        write("channel-catalog.json", "[{\"id\": \"ch4\", \"name\": \"E HD\", \"category\": \"Movies\"}]");
        login();
        List<Channel> list = Channels.load(host.app);
        String version = Channels.fetchVersion(host.app);

        // ch3 (available false) and x5 are gone. ch4 comes first as number 4 even though it had no
        // number, and the two number-10 entries keep the order they had in the file.
        assertEquals("ch4 ch10 ch2", ids(list));
        assertEquals(Arrays.asList(4, 10, 10), Arrays.asList(list.get(0).number, list.get(1).number, list.get(2).number));
        assertEquals("E HD", list.get(0).name);
        // Categories follow the sorted list after "All channels": ch4 gives Movies, ch10's empty
        // category shows as Other, and ch2 gives News.
        assertEquals(Arrays.asList("All channels", "Movies", "Other", "News"), Channels.categories(list));
        // ch4's logo points to another host and ch2's names another channel's file, so both logos
        // are blanked.
        assertEquals("", list.get(0).logo);
        assertEquals("", list.get(2).logo);
        // The logo URL's v parameter is the first 8 characters of what fetchVersion returned.
        assertEquals(address + "channel-logos/ch10.png?v=" + version.substring(0, 8),
                Channels.logoUrl(host.app, list.get(1)));

        // With the stored session removed, load throws, and the list from the earlier load stays
        // in place.
        host.app.getSharedPreferences("sonali_tv", 0).edit().remove("session").commit();
        assertThrows(Channels.SessionExpired.class, () -> Channels.load(host.app));
        assertEquals("ch4 ch10 ch2", ids(Channels.all()));
    }

    private static String ids(List<Channel> list) {
        StringBuilder out = new StringBuilder();
        // Joins ids with single spaces and no leading separator.
        for (Channel ch : list) out.append(out.length() == 0 ? "" : " ").append(ch.id);
        return out.toString();
    }
}
