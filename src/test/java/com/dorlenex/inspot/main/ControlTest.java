/*
 * Exercises the app's control classes directly, without any screen. It uses the DataStore shared
 * through AppController, a fresh MemoryCacheService, an EntityQueue built with a count of one,
 * DefaultInputValidator and WifiCredentials parsing. Apart from the store, each test builds its
 * own objects, and the account test removes what it saved.
 */
package com.dorlenex.inspot.main;

import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.exception.WifiCredentialsParsingException;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.DefaultInputValidator;
import com.dorlenex.inspot.main.control.MemoryCacheService;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.queue.EntityQueue;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.veles.version.home.NetworkDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPoint;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The control layer under the screens: the database, the cache, the optimistic-update queue, the
 * input rules and the Wi-Fi credentials text.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    @Test
    public void dataSourceSavesActivatesReadsAndRemovesAnAccountWithItsCloud() {
        DataStore store = AppController.getInstance().getDataStore();
        // saveAccount returns the new row id. Passing true makes this account the one
        // getActiveAccount returns next.
        long id = store.saveAccount(new Account("ann@example.com", "t1", new Cloud("cloud-1")), true);

        Account active = store.getActiveAccount();
        assertEquals(id, (long) active.getId());
        assertEquals("ann@example.com", active.getEmail());
        assertEquals("t1", active.getToken());
        assertEquals("cloud-1", active.getCloud().getUid());
        // The cloud saved with the account can also be read on its own by its uid.
        assertEquals("cloud-1", store.getCloud("cloud-1").getUid());
        assertEquals(1, store.getAccounts().size());

        assertTrue(store.removeAccount(active));
        // With no accounts left, getAccounts returns null rather than an empty list, so callers
        // must check for null.
        assertNull(store.getAccounts());
        assertNull(store.getActiveAccount());
    }

    @Test
    public void memoryCacheKeysStatisticsByRangeDeviceAndTypesAndExpiresInvalidated() {
        MemoryCacheService cache = new MemoryCacheService();
        // Nothing cached yet: the device count is unknown, not zero.
        assertEquals(-1, cache.getNumberOfNetworkDevices());
        Map<StatisticsDataType, List<StatisticsDataPoint>> data = new HashMap<>();
        // values()[0] takes whichever data type is declared first. The test needs any single type,
        // not a particular one.
        data.put(StatisticsDataType.values()[0], new ArrayList<>());
        cache.setStatistics(1, 2, "d1", data);
        List<StatisticsDataType> types = Collections.singletonList(StatisticsDataType.values()[0]);

        // A hit needs all four keys to match. Changing the end from 2 to 3, the device from d1 to
        // d2, or widening the types to every value each misses.
        assertNotNull(cache.getStatistics(1, 2, "d1", types));
        assertNull(cache.getStatistics(1, 3, "d1", types));
        assertNull(cache.getStatistics(1, 2, "d2", types));
        assertNull(cache.getStatistics(1, 2, "d1", Arrays.asList(StatisticsDataType.values())));
        // Clears the entry even though its key would still match.
        cache.invalidateStatistics();
        assertNull(cache.getStatistics(1, 2, "d1", types));

        cache.setUsers(new ArrayList<>());
        assertNotNull(cache.getUsers());
        // invalidate empties the users list and also resets the device count to -1.
        cache.invalidate();
        assertNull(cache.getUsers());
        assertEquals(-1, cache.getNumberOfNetworkDevices());
    }

    @Test
    public void entityQueueKeepsARenameForItsRetainCountThenDropsIt() {
        // Traced with a count of 1: the first handle rewrites "old" to "local", the second leaves
        // the queue empty, and the third keeps "old".
        EntityQueue queue = new EntityQueue(1);
        queue.put("n1", device("n1", "local"), EntityQueue.RENAME);

        NetworkDeviceDto fromServer = device("n1", "old");
        queue.handle(fromServer);
        assertEquals("local", fromServer.getName());
        queue.handle(device("n1", "old"));
        assertTrue(queue.isEmpty());
        NetworkDeviceDto later = device("n1", "old");
        queue.handle(later);
        assertEquals("old", later.getName());

        queue.put("n2", device("n2", "x"), EntityQueue.RENAME);
        // Removing with kind 2 returns false and keeps the entry. Removing with RENAME succeeds
        // and empties the queue.
        assertFalse(queue.remove("n2", 2));
        assertTrue(queue.remove("n2", EntityQueue.RENAME));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void inputValidatorRules() {
        DefaultInputValidator validator = new DefaultInputValidator();
        // Serial numbers take 12 letters or digits in either case. Eleven characters, or a hyphen
        // in place of one, fail.
        assertTrue(validator.validateSerialNumber("AB12cd34EF56"));
        assertFalse(validator.validateSerialNumber("AB12cd34EF5"));
        assertFalse(validator.validateSerialNumber("AB12-d34EF56"));
        // A space and an underscore are allowed. A semicolon, the field separator of the WIFI:
        // text below, fails, and so does an empty name.
        assertTrue(validator.validateWifiName("Home net_1"));
        assertFalse(validator.validateWifiName("Home;net"));
        assertFalse(validator.validateWifiName(""));
        // At least 8 characters: "12345678" passes, "1234567" fails.
        assertTrue(validator.validateWifiPassword("12345678"));
        assertFalse(validator.validateWifiPassword("1234567"));
        // Empty or null names are refused with false, not with an exception.
        assertFalse(validator.validateNetworkDeviceName(""));
        assertFalse(validator.validateUserDeviceName(null));
    }

    @Test
    public void wifiCredentialsTextRoundTripsAndMalformedTextIsRefused() throws Exception {
        // S: gives the ssid, T: the security and P: the password, and ";;" ends the text. asString
        // rebuilds the same string exactly.
        WifiCredentials parsed = WifiCredentials.getWifiCredential("WIFI:S:home;T:WPA;P:secret12;;");
        assertEquals("home", parsed.getSsid());
        assertEquals(WifiSecurity.WPA, parsed.getSecurity());
        assertEquals("secret12", parsed.getPassword());
        assertEquals("WIFI:S:home;T:WPA;P:secret12;;", parsed.asString());

        // Refused in order: a missing closing ";;", an empty ssid, an empty password, and a prefix
        // other than WIFI:.
        for (String bad : new String[]{"WIFI:S:home;T:WPA;P:secret12", "WIFI:S:;T:WPA;P:x;;",
                "WIFI:S:home;T:WPA;P:;;", "MAIL:S:home;T:WPA;P:x;;"}) {
            try {
                WifiCredentials.getWifiCredential(bad);
                fail(bad);
            } catch (WifiCredentialsParsingException expected) {
                // refused
            }
        }
    }

    /**
     * Builds a server-style device with only id and name set. Status and type stay null.
     */
    private static NetworkDeviceDto device(String id, String name) {
        NetworkDeviceDto dto = new NetworkDeviceDto();
        dto.setId(id);
        dto.setName(name);
        return dto;
    }
}
