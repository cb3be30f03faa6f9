/*
 * Tests the MemoryBuffer class directly, without the GUI: construction, name and size, fill,
 * reset, randomize, checksum, the address range and its types, and the plain flags and values.
 * setUp builds a fresh 64 KB buffer with range type WHOLE before each test, so no test sees
 * another test's data. The expected checksums follow from the buffer size. For example, 65536
 * bytes of 85 sum to 5570560, and 65536 bytes of the init value 255 sum to 16711680.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.FlipConst;
import com.calrotec.flip.MemoryBuffer;

import junit.framework.TestCase;

public class MemoryBufferTest extends TestCase
{
    /**
     * Rebuilt in setUp and dropped in tearDown for each test.
     */
    private MemoryBuffer bufferUnderTest = null;
    private final String BUFFER_NAME     = "FLASH";

    /**
     * 65536 bytes, so under WHOLE the addresses run from 0 to 65535, which testGetAddrMax checks.
     */
    private final int BUFFER_SIZE     = 1024 * 64; // 64 kb
    /**
     * 85 is 0x55; 65536 bytes of it sum to 5570560.
     */
    private final int DATA_TEST     = 85;

    protected void setUp() throws Exception
    {
        super.setUp();
        bufferUnderTest = new MemoryBuffer(null, BUFFER_NAME, BUFFER_SIZE, null);
        // WHOLE makes min and max span the full buffer, which the address getter tests and the
        // WHOLE branches of the setter tests rely on.
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.WHOLE);
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();
        bufferUnderTest = null;
    }

    public void testMemoryBuffer()
    {
        try
        {
            // A negative size must make the constructor throw, and any Exception counts as a pass.
            // The AssertionFailedError from fail() is an Error, so this catch does not swallow it.
            bufferUnderTest = new MemoryBuffer(null, BUFFER_NAME, -1, null);
            fail("failure");
        }
        catch (Exception ex)
        {
            System.out.println("Pass");
        }
    }

    public void testGetName()
    {
        assertEquals("Buffer name check", BUFFER_NAME, bufferUnderTest.getName());
    }

    public void testGetSize()
    {
        assertEquals("Buffer size check", BUFFER_SIZE, bufferUnderTest.getSize());
    }

    public void testGetInitValue()
    {
        // A new buffer starts with init value 255 (0xFF).
        assertEquals(bufferUnderTest.getInitValue(), 255);
    }

    public void testSetInitValue()
    {
        bufferUnderTest.setInitValue(170);
        assertEquals(bufferUnderTest.getInitValue(), 170);
    }

    public void testGetData()
    {
        int sum = 0;
        for (int i = 0; i < BUFFER_SIZE; i++)
        {
            bufferUnderTest.setData(i, DATA_TEST);
        }
        for (int i = 0; i < BUFFER_SIZE; i++)
        {
            sum += bufferUnderTest.getData(i);
        }

        // 65536 * 85 = 5570560, which fits in an int.
        assertTrue(sum == 5570560);
    }

    public void testGetCheckSum()
    {
        for (int i = 0; i < BUFFER_SIZE; i++)
        {
            bufferUnderTest.setData(i, DATA_TEST);
        }
        // getCheckSum is expected to return the plain sum of all bytes, the same 5570560 as the
        // manual loop in testGetData.
        assertTrue(bufferUnderTest.getCheckSum() == 5570560);
    }

    public void testRandomize()
    {
        bufferUnderTest.randomize();
        // An untouched buffer sums to 65536 * 255 = 16711680, so a randomized one must give a
        // different checksum.
        assertFalse(bufferUnderTest.getCheckSum() == BUFFER_SIZE * bufferUnderTest.getInitValue());
    }

    public void testFill()
    {
        bufferUnderTest.fill(0x00);
        // Filling every byte with 0 must bring the sum to 0.
        assertTrue(bufferUnderTest.getCheckSum() == 0);
    }

    public void testReset()
    {
        bufferUnderTest.randomize();
        assertFalse("first", bufferUnderTest.getCheckSum() == BUFFER_SIZE * 0xFF);
        // reset must restore every byte to 0xFF, so the sum returns to 16711680.
        bufferUnderTest.reset();
        assertTrue("second", bufferUnderTest.getCheckSum() == BUFFER_SIZE * 0xFF);
    }

    public void testGetAddrMin()
    {
       assertTrue(bufferUnderTest.getAddrMin() == 0x0);
    }

    public void testGetAddrMax()
    {
        assertTrue(bufferUnderTest.getAddrMax() == BUFFER_SIZE - 1);
    }

    public void testSetAddrMin()
    {
        final int ADDR_MIN = 2;
        // Under HEXFILE and under USER_DEFINED, setAddrMin takes effect.
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.HEXFILE);
        bufferUnderTest.setAddrMin(ADDR_MIN);
        assertTrue(bufferUnderTest.getAddrMin() == ADDR_MIN);

        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        bufferUnderTest.setAddrMin(3);
        assertTrue(bufferUnderTest.getAddrMin() == 3);

        // Under WHOLE the setter must not take effect: the minimum is expected not to become 4.
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.WHOLE);
        bufferUnderTest.setAddrMin(4);
        assertFalse(bufferUnderTest.getAddrMin() == 4);
    }

    public void testSetAddrMax()
    {
        final int ADDR_MAX = 2;
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.HEXFILE);
        bufferUnderTest.setAddrMax(ADDR_MAX);
        assertTrue(bufferUnderTest.getAddrMax() == ADDR_MAX);

        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        bufferUnderTest.setAddrMax(3);
        assertTrue(bufferUnderTest.getAddrMax() == 3);

        // As with the minimum, under WHOLE the maximum is expected not to become 4.
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.WHOLE);
        bufferUnderTest.setAddrMax(4);
        assertFalse(bufferUnderTest.getAddrMax() == 4);
    }

    public void testGetAddressRangeType()
    {
        assertTrue(bufferUnderTest.getAddressRangeType().equals(FlipConst.AddressRangeType.WHOLE));
    }

    public void testSetAddressRangeType()
    {
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.HEXFILE);
        assertTrue(bufferUnderTest.getAddressRangeType().equals(FlipConst.AddressRangeType.HEXFILE));
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        assertTrue(bufferUnderTest.getAddressRangeType().equals(FlipConst.AddressRangeType.USER_DEFINED));
        bufferUnderTest.setAddressRangeType(FlipConst.AddressRangeType.WHOLE);
        assertTrue(bufferUnderTest.getAddressRangeType().equals(FlipConst.AddressRangeType.WHOLE));
    }

    public void testGetResetBeforeLoad()
    {
        // A new buffer defaults to reset-before-load switched on.
        assertTrue(bufferUnderTest.getResetBeforeLoad());
    }

    public void testSetResetBeforeLoad()
    {
        bufferUnderTest.setResetBeforeLoad(false);
        assertFalse(bufferUnderTest.getResetBeforeLoad());
    }

    public void testIsSecured()
    {
        assertFalse(bufferUnderTest.isSecured());
    }

    public void testGetUserDefAddrMin()
    {
        // User-defined bounds start at 0. The setter tests show they are stored as given even
        // while the range type is WHOLE.
        assertEquals(0, bufferUnderTest.getUserDefAddrMin());
    }

    public void testGetUserDefAddrMax()
    {
        assertEquals(0, bufferUnderTest.getUserDefAddrMax());
    }

    public void testSetUserDefAddrMin()
    {
        final int ADDR = 170;
        bufferUnderTest.setUserDefAddrMin(ADDR);
        assertEquals(ADDR, bufferUnderTest.getUserDefAddrMin());
    }

    public void testSetUserDefAddrMax()
    {
        final int ADDR = 85;
        bufferUnderTest.setUserDefAddrMax(ADDR);
        assertEquals(ADDR, bufferUnderTest.getUserDefAddrMax());
    }

    public void testGetTimeOut()
    {
        // The time-out defaults to 0.
        assertEquals(0, bufferUnderTest.getTimeOut());
    }

    public void testSetTimeOut()
    {
        final int TIME_OUT = 10;
        bufferUnderTest.setTimeOut(TIME_OUT);
        assertEquals(TIME_OUT, bufferUnderTest.getTimeOut());
    }

    public void testToString()
    {
        // toString returns the buffer name.
        assertTrue(bufferUnderTest.toString().equals(BUFFER_NAME));
    }
}
