package com.privedex.bluetoothvnlib.ota;

public class VNUtil {

    /**
     * Adds cmd[0..cmd[2]+2], with cmd[2] read as the length, then returns the inverted low byte.
     * Returns 0 if that length goes past the array.
     */
    public static byte checkOutSum(byte[] cmd) {
        int sum = 0;
        try {
            // cmd[2] is read unsigned, so lengths of 0x80 and above count as well.
            int len = (cmd[2] & 0xff)+3;
            if (len > cmd.length) {
                return 0;
            }
            for (int i = 0; i < len; i++) {
                sum += cmd[i];
            }
            sum = sum & 0xff;
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return (byte)~sum;
    }

    /**
     * 取字节的第i位
     * @param value 字节
     * @param i 位序号
     * @return 该位的值，0或1
     */
    public static int getBit(byte value, int i) {
        // An arithmetic shift still gives the correct bit for i 0..7 on a negative byte, because
        // of the mask with 1.
        return (value>>i)&1;
    }
}
