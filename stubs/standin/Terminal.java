// Stand-in support (not vendor code): the simulated terminal that the vendor SDK stand-ins in stubs/ share.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in support for the vendor SDK stand-ins in stubs/ (not vendor code): which terminal this
 * is, the output line each simulated device writes, and the one simulated contactless MIFARE
 * Classic 1K card that every reader sees.
 * <p>
 * Settings (system properties): {@code pos.device} = upos | landi | sunmi (upos when unset);
 * {@code pos.card} = a card file, 64 lines of 32 hex digits, one block each (a missing file is a
 * blank card: data zero, keys FFFFFFFFFFFF, and writes create it); unset = no card on the reader.
 */
public final class Terminal {
    private static Card card;

    private Terminal() {
    }

    public static String device() {
        return System.getProperty("pos.device", "upos").trim().toLowerCase();
    }

    /** True when this terminal is the given vendor's (upos, landi or sunmi). */
    public static boolean is(String vendor) {
        return vendor.equalsIgnoreCase(device());
    }

    /** One output line of a simulated device, tagged with it, e.g. "[UPOS printer] text". */
    public static synchronized void out(String tag, String line) {
        System.out.println("[" + tag + "] " + line);
        System.out.flush();
    }

    /** The card on the reader, or null when no card is set. */
    public static synchronized Card card() {
        String path = System.getProperty("pos.card");
        if (path == null || path.trim().isEmpty()) {
            card = null;
        } else if (card == null || !card.file.getPath().equals(path)) {
            card = new Card(new File(path));
        }
        return card;
    }

    public static String hex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + len; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /** MIFARE Classic 1K: 16 sectors of 4 blocks; block 3 of a sector holds key A, access bits, key B. */
    public static final class Card {
        public static final int OK = 0;
        public static final int AUTH_FAILED = -2;
        public static final int NOT_AUTHENTICATED = -3;
        public static final int BAD_BLOCK = -4;

        private final File file;
        private final byte[][] blocks = new byte[64][16];
        private int authSector = -1;

        Card(File file) {
            this.file = file;
            for (int s = 0; s < 16; s++) {
                blocks[s * 4 + 3] = bytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
            }
            blocks[0] = bytes("5A3C19E7880804006263646566676869");
            try {
                if (file.exists()) {
                    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                    for (int i = 0; i < 64 && i < lines.size(); i++) {
                        blocks[i] = bytes(lines.get(i).trim());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("card file " + file, e);
            }
        }

        /** The card's serial number (UID), the first 4 bytes of block 0. */
        public synchronized byte[] uid() {
            byte[] uid = new byte[4];
            System.arraycopy(blocks[0], 0, uid, 0, 4);
            return uid;
        }

        /** Checks the key against the sector trailer; keyA false means key B. */
        public synchronized int auth(int sector, boolean keyA, byte[] key) {
            authSector = -1;
            if (sector < 0 || sector > 15 || key == null || key.length != 6) {
                return BAD_BLOCK;
            }
            String stored = hex(blocks[sector * 4 + 3], keyA ? 0 : 10, 6);
            if (!stored.equals(hex(key, 0, 6))) {
                return AUTH_FAILED;
            }
            authSector = sector;
            return OK;
        }

        /** Reads a block of the authenticated sector into out (key A reads back as zeros). */
        public synchronized int read(int block, byte[] out) {
            int check = check(block);
            if (check != OK) {
                return check;
            }
            System.arraycopy(blocks[block], 0, out, 0, 16);
            if (block % 4 == 3) {
                java.util.Arrays.fill(out, 0, 6, (byte) 0);
            }
            return OK;
        }

        public synchronized int write(int block, byte[] data) {
            int check = check(block);
            if (check != OK || data == null || data.length != 16 || block == 0) {
                return check != OK ? check : BAD_BLOCK;
            }
            blocks[block] = data.clone();
            List<String> lines = new ArrayList<>();
            for (byte[] b : blocks) {
                lines.add(hex(b, 0, 16));
            }
            try {
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            } catch (IOException e) {
                return BAD_BLOCK;
            }
            return OK;
        }

        private int check(int block) {
            if (block < 0 || block > 63) {
                return BAD_BLOCK;
            }
            // A real MIFARE Classic card also enforces the access bits that bytes 6 to 9 of the
            // sector trailer set for each block and key; this stub ignores them, so once a sector
            // is authenticated with either key every block of it can be read, and every block but
            // block 0 written, sector trailers included.
            return block / 4 == authSector ? OK : NOT_AUTHENTICATED;
        }
    }
}
