/*
 * Unit-tests the Device model without a GUI or board. setUp builds a device with three memory
 * buffers (FLASH 0x10000, EEPROM 0x800 and CUSTOM 0x400 bytes) and two protocols, makes FLASH
 * current and uses the whole address range; tearDown removes the buffers and resets the device.
 * Most tests read a value back after one setter, or compare buffer checksums, which equal the sum
 * of the bytes in the active range. The address tests show that bounds set while the type is WHOLE
 * do not take effect, while user-defined bounds apply once the type is USER_DEFINED.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Device;
import com.calrotec.flip.FlipConst;

import java.util.List;

import junit.framework.TestCase;

/**
 * Unit tests for {@link Device}.
 * 
 */

public class DeviceTest extends TestCase {

    private final String DEVICE_NAME = "dut";
    private final String USB_PID = "03EB";
    private Device device;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        device = new Device(null);
        device.setName(DEVICE_NAME);

        device.addMemoryBuffer("FLASH", 0x10000);
        device.addMemoryBuffer("EEPROM", 0x800);
        device.addMemoryBuffer("CUSTOM", 0x400);

        device.addProtocol("RS232_00");
        device.addProtocol("CAN_00");
        device.setSelectedProtocol("RS232_00");

        // Index 0 is FLASH, the first buffer added, so the size, name and checksum tests default
        // to it.
        device.setCurrentBuffer(0);
        // WHOLE makes the active range 0 to size - 1, which the checksum and AddrMax tests rely
        // on.
        device.setBufferProgRangeType(FlipConst.AddressRangeType.WHOLE);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        device.removeBuffers();
        device.reset();
    }

    public void testDevice() {
        assertEquals(DEVICE_NAME, device.getName());
        assertEquals(3, device.getNumberMemories());
        assertEquals(2, device.getProtocolList().size());
    }

    public void testToString() {
        assertEquals(DEVICE_NAME, device.toString());
    }

    public void testGetCurrentSecurityLevel() {
        // -1 is the level reported before any level is set.
        assertEquals(-1, device.getCurrentSecurityLevel());
    }

    public void testSetCurrentSecurityLevel() {
        device.setCurrentSecurityLevel(1);
        assertEquals(1, device.getCurrentSecurityLevel());
    }

    public void testGetSelectedProtocol() {
        assertEquals("RS232_00", device.getSelectedProtocol());
    }

    public void testGetProtocolList() {
        final List pl = device.getProtocolList();
        assertEquals("RS232_00", pl.get(0));
        assertEquals("CAN_00", pl.get(1));
    }

    public void testFillBuffer() {
        device.fillBuffer(0, 0x55);
        // 0x10000 bytes of 0x55 sum to 0x550000.
        assertEquals(0x550000, device.getBufferCheckSum());
    }

    public void testGetUsbPid() {
        assertEquals(0, device.getUsbPid());
    }

    public void testSetUsbPid() {
        device.setUsbPid(USB_PID);
        // The PID string is read as hex, so "03EB" gives 0x3EB.
        assertEquals(0x3EB, device.getUsbPid());
    }

    public void testGetBufferSizeInt() {
        assertEquals(0x800, device.getBufferSize(1));
    }

    public void testGetBufferSize() {
        assertEquals(0x10000, device.getBufferSize());
    }

    public void testGetBufferNameInt() {
        assertEquals("FLASH", device.getBufferName(0));
    }

    public void testGetBufferName() {
        assertEquals("FLASH", device.getBufferName());
    }

    public void testGetMemoryBaseAddress() {
        assertEquals(0L, device.getMemoryBaseAddress());
    }

    public void testSetMemoryBaseAddress() {
        device.setMemoryBaseAddress(0, 255L);
        assertEquals(255L, device.getMemoryBaseAddress());
    }

    public void testSetCurrentBufferString() {
        device.setCurrentBuffer("EEPROM");
        device.setBufferProgRangeType(FlipConst.AddressRangeType.WHOLE);
        device.resetBuffer();
        // The range type is applied again after switching to EEPROM, and 0x800 bytes reset to 0xFF
        // sum to 0x7F800.
        assertEquals(0x7F800, device.getBufferCheckSum());
    }

    public void testGetCurrentBufferIdx() {
        device.setCurrentBuffer("EEPROM");
        assertEquals(1, device.getCurrentBufferIdx());
    }

    public void testGetBufferDataInt() {
        // 0xFFFF is the last FLASH address, and an untouched byte reads as 0xFF.
        assertEquals(0xFF, device.getBufferData(0xFFFF));
    }

    public void testSetBufferDataIntInt() {
        device.setBufferData(0xFFFF, 0x55);
        assertEquals(0x55, device.getBufferData(0xFFFF));
    }

    public void testGetBufferIndex() {
        assertEquals(1, device.getBufferIndex("EEPROM"));
    }

    public void testGetBufferAddrMin() {
        assertEquals(0, device.getBufferAddrMin());
    }

    public void testGetBufferAddrMax() {
        assertEquals(0xFFFF, device.getBufferAddrMax());
    }

    public void testSetBufferAddrMin() {
        // test whole range
        device.setBufferAddrMin(0xFFFF);
        // Under WHOLE the setter leaves the minimum unchanged; the same call takes effect once the
        // type is USER_DEFINED.
        assertFalse(0xFFFF == device.getBufferAddrMin());

        device.setBufferProgRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        device.setBufferAddrMin(0xFFFF);
        assertTrue(0xFFFF == device.getBufferAddrMin());
    }

    public void testSetBufferAddrMax() {
        // test whole range
        device.setBufferAddrMax(0);
        // The same rule holds for the maximum: 0 is ignored under WHOLE and accepted under
        // USER_DEFINED.
        assertFalse(0 == device.getBufferAddrMax());

        device.setBufferProgRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        device.setBufferAddrMax(0);
        assertTrue(0 == device.getBufferAddrMax());
    }

    public void testGetBufferProgRangeType() {
        assertEquals(FlipConst.AddressRangeType.WHOLE, device.getBufferProgRangeType());
    }

    public void testSetBufferProgRangeTypeAddressRangeType() {
        // Couple of more tests than necessary
        // HEXFILE
        device.setBufferProgRangeType(FlipConst.AddressRangeType.HEXFILE);
        // With HEXFILE and no file loaded the maximum is 0, and switching back to WHOLE restores
        // 0xFFFF.
        assertEquals(0, device.getBufferAddrMax());
        // WHOLE
        device.setBufferProgRangeType(FlipConst.AddressRangeType.WHOLE);
        assertEquals(0xFFFF, device.getBufferAddrMax());
        // USER DEFINED
        device.setBufferProgRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        device.setBufferAddrMax(0x5555);
        assertEquals(0x5555, device.getBufferAddrMax());
    }

    public void testIsMemorySecured() {
        assertFalse(device.isMemorySecured());
    }

    public void testSetMemorySecurity() {
        device.setMemorySecurity(0, true);
        assertTrue(device.isMemorySecured());
    }

    public void testResetBuffer() {
        device.resetBuffer();
        // 0x10000 bytes of 0xFF sum to 0xFF0000.
        assertEquals(0x0FF0000, device.getBufferCheckSum());
    }

    public void testRandomizeBuffer() {
        try {
            device.randomizeBuffer();
            Thread.sleep(500);
            final int chksum1 = device.getBufferCheckSum();

            device.randomizeBuffer();
            Thread.sleep(500);
            final int chksum2 = device.getBufferCheckSum();

            // The two randomizations must give different checksums; if a sleep is interrupted, the
            // comparison is skipped and the test passes.
            assertFalse(chksum1 == chksum2);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void testGetDevicesList() {
        // A device built this way lists no devices.
        assertEquals(0, device.getDevices().size());
    }

    public void testSetUserDefAddrMin() {
        // test whole range
        device.setUserDefAddrMin(0x55);
        // The user-defined minimum is stored but not applied while the type is WHOLE; selecting
        // USER_DEFINED makes it the active minimum.
        assertFalse(0x55 == device.getBufferAddrMin());

        device.setBufferProgRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        assertTrue(0x55 == device.getBufferAddrMin());

    }

    public void testSetUserDefAddrMax() {
        device.setUserDefAddrMax(0x55);
        // The same holds for the maximum: 0x55 becomes active only after the type changes to
        // USER_DEFINED.
        assertFalse(0x55 == device.getBufferAddrMax());

        device.setBufferProgRangeType(FlipConst.AddressRangeType.USER_DEFINED);
        assertTrue(0x55 == device.getBufferAddrMax());

    }
}
