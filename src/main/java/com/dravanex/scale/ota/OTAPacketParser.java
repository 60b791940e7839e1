package com.dravanex.scale.ota;

/**
 * Splits a firmware image into OTA packets: each packet is a 2-byte little-endian packet index
 * followed by 16 firmware bytes (the last packet padded with 0xFF), 18 bytes in all. The CRC is
 * CRC-16/MODBUS (polynomial 0xA001 reflected, start 0xFFFF) and goes little-endian into bytes
 * 6 and 7 of the 8-byte end command.
 */
public class OTAPacketParser {

    private static final int DATA_SIZE = 16;

    private byte[] firmware;
    private int total;
    /**
     * Packets handed out so far; after the last one it equals the packet count.
     */
    private int index;

    public OTAPacketParser() {
    }

    public void set(byte[] firmware) {
        this.firmware = firmware;
        // Ceiling division: a 40-byte image gives (40 + 15) / 16 = 3 packets, the last with 8
        // firmware bytes and 8 of 0xFF. An empty image gives 0 packets, so hasNextPacket is false.
        this.total = (firmware.length + DATA_SIZE - 1) / DATA_SIZE;
        this.index = 0;
    }

    public void clear() {
        firmware = null;
        total = 0;
        index = 0;
    }

    public boolean hasNextPacket() {
        return total > 0 && index < total;
    }

    /**
     * Call only after set and while hasNextPacket is true. Past the last packet it still returns a
     * packet, made only of 0xFF padding.
     */
    public byte[] getNextPacket() {
        byte[] packet = new byte[2 + DATA_SIZE];
        packet[0] = (byte) (index & 0xFF);
        // Only the low 16 bits of the index are sent, so the index is unique only up to 65536
        // packets, 1 MiB of firmware.
        packet[1] = (byte) ((index >> 8) & 0xFF);
        int start = index * DATA_SIZE;
        for (int i = 0; i < DATA_SIZE; i++) {
            int pos = start + i;
            packet[2 + i] = pos < firmware.length ? firmware[pos] : (byte) 0xFF;
        }
        index++;
        return packet;
    }

    /**
     * True once the final packet has been handed out.
     */
    public boolean isLast() {
        return total > 0 && index == total;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public int crc16(byte[] packet) {
        int crc = 0xFFFF;
        for (byte b : packet) {
            // The mask keeps a negative byte from sign-extending into the high bits of crc.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        // For the ASCII bytes of "123456789" this gives 0x4B37, the standard CRC-16/MODBUS check
        // value.
        return crc & 0xFFFF;
    }

    /**
     * Writes the CRC little-endian into bytes 6 and 7 of the end command.
     */
    public void fillCrc(byte[] cmd, int crc) {
        // cmd must be at least 8 bytes long. A CRC of 0x4B37 goes in as 37 4B.
        cmd[6] = (byte) (crc & 0xFF);
        cmd[7] = (byte) ((crc >> 8) & 0xFF);
    }
}
