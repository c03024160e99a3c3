/*
 * Checks which inputs AddressValidator accepts and refuses, and RingBuffer's order and size as
 * items are taken, compacted and grown.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AddressValidator and RingBuffer. */
public class StorageRulesTest {

    @Test
    public void addressesAndPorts() {
        for (String good : new String[] { "127.0.0.1", "255.255.255.255", "module.local", "my-module", "a1.example" }) {
            assertTrue(good, AddressValidator.isValidAddress(good));
        }
        for (String bad : new String[] { "", "256.1.1.1", "1.2.3", "-module", "module-", "two words", "a..b", "999.1.1.1" }) {
            assertFalse(bad, AddressValidator.isValidAddress(bad));
        }
        assertTrue(AddressValidator.isValidPort("1"));
        assertTrue(AddressValidator.isValidPort("65535"));
        // Empty text and 80a fail to parse; 0, 65536 and -1 parse but fall outside 1 to 65535.
        for (String bad : new String[] { "0", "65536", "", "80a", "-1" }) {
            assertFalse(bad, AddressValidator.isValidPort(bad));
        }
    }

    @Test
    public void ringBufferKeepsOrderThroughCompactingAndGrowing() {
        RingBuffer<Integer> buffer = new RingBuffer<Integer>(3, 2);
        buffer.add(1);
        buffer.add(2);
        buffer.add(3);
        assertEquals(1, (int) buffer.take());
        buffer.add(4); // compacts: 2, 3, 4
        buffer.add(5); // grows
        buffer.add(6);
        // Three added, one taken and three more added leave five.
        assertEquals(5, buffer.size());
        for (int expected = 2; expected <= 6; expected++) {
            assertEquals(expected, (int) buffer.take());
        }
        assertFalse(buffer.hasItems());
        // Taking from an empty buffer gives null rather than throwing.
        assertNull(buffer.take());
    }
}
