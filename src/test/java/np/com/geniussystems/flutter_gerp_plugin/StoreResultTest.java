/*
 * Checks two API helpers on their own: the Store singleton, whose getConfig throws
 * NullPointerException while no Config is set and returns the same instance once one is, and
 * Result, which holds either data or an error and reports which one it holds.
 */
package np.com.geniussystems.flutter_gerp_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import np.com.geniussystems.flutter_gerp_plugin.api.Config;
import np.com.geniussystems.flutter_gerp_plugin.api.Store;
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result;

@RunWith(RobolectricTestRunner.class)
public class StoreResultTest {
    @Test
    public void storeRefusesUntilAConfigIsSetAndKeepsIt() {
        // A config left by another test would make getConfig succeed, so it is cleared first.
        Store.INSTANCE.setConfig(null);
        assertThrows(NullPointerException.class, Store.INSTANCE::getConfig);
        Config config = new Config();
        Store.INSTANCE.setConfig(config);
        assertSame(config, Store.INSTANCE.getConfig());
    }

    @Test
    public void resultWrapsDataOrError() {
        Result<String> data = Result.Companion.fromData("paid");
        assertTrue(data.isSuccess());
        assertFalse(data.isFailure());
        assertEquals("paid", data.getOrThrow());
        assertNull(data.exceptionOrNull());
        IllegalStateException error = new IllegalStateException("declined");
        Result<String> failure = Result.Companion.fromError(error);
        assertTrue(failure.isFailure());
        assertSame(error, failure.exceptionOrThrow());
        assertNull(failure.getOrNull());
        // getOrThrow on a failure does not rethrow the held error: it throws a
        // NullPointerException with its own message.
        NullPointerException thrown = assertThrows(NullPointerException.class, failure::getOrThrow);
        assertEquals("Data is null", thrown.getMessage());
    }
}
