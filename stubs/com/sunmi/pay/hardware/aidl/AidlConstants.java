/*
 * Stand-in for the Sunmi PaySDK (not vendor code): AidlConstants, the constants of the pay
 * service. Only the card type the app searches for (MIFARE) is simulated; card types are bit
 * flags for ReadCardOptV2.checkCard.
 */
package com.sunmi.pay.hardware.aidl;

public final class AidlConstants {

    private AidlConstants() {
    }

    public enum CardType {
        MIFARE(0x08);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
