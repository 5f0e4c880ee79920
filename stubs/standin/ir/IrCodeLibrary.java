/*
 * Stand-in for the app's native IR code library (libnative-lib, not in the sources): the code tables and
 * index tables that NativeIRCode's two native methods return. A code table holds the code groups of one
 * remote type. Air conditioner (type 0): each group is [n, n protocol bytes], the form BaseDevice.sendIrCode
 * copies after the 7 state bytes. TV, IPTV and TV box (types 1 to 3): each group is a protocol byte, a
 * (customer code, command) pair for every key number 1 to 25 and four trailing bytes (customer code, its
 * complement, carrier in kHz, repeat count), the form BaseDevice.sendIrKey cuts a key from. Other types
 * have no codes. An index table has one row per brand (version 0) or model (version 1): the number of code
 * groups to try, then their indexes into the code table. Robolectric, the host, routes the native calls
 * here (src/test/java/standin/ir/NativeIrShadow.java).
 */
package standin.ir;

public final class IrCodeLibrary {
    /** Code groups in each table, and rows in each index table (more than any brand or model list). */
    public static final int GROUPS = 48;
    public static final int ROWS = 16;
    private static final int KEYS = 25;

    private IrCodeLibrary() {
    }

    public static byte[][] codes(int type) {
        if (type < 0 || type > 3) return new byte[0][];
        byte[][] table = new byte[GROUPS][];
        for (int g = 0; g < GROUPS; g++) {
            int customer = (type << 6 | g) & 0xFF;
            if (type == 0) {
                table[g] = new byte[] { 4, (byte) (0x10 | g % 8), (byte) customer, (byte) ~customer, (byte) (g * 7) };
                continue;
            }
            byte[] group = new byte[1 + 2 * KEYS + 4];
            group[0] = (byte) (0x20 | type);
            for (int key = 1; key <= KEYS; key++) {
                group[2 * key - 1] = (byte) customer;
                group[2 * key] = (byte) (key * 3 + g);
            }
            group[group.length - 4] = (byte) customer;
            group[group.length - 3] = (byte) ~customer;
            group[group.length - 2] = 38;
            group[group.length - 1] = 1;
            table[g] = group;
        }
        return table;
    }

    public static int[][] indexes(int type, int version) {
        if (type < 0 || type > 3) return new int[0][];
        int[][] table = new int[ROWS][];
        for (int row = 0; row < ROWS; row++) {
            int count = 3 + (row + version) % 3;
            table[row] = new int[count + 1];
            table[row][0] = count;
            for (int i = 1; i <= count; i++) {
                table[row][i] = (row * 3 + i - 1 + version * 7) % GROUPS;
            }
        }
        return table;
    }
}
