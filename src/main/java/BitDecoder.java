/**
 * Reads a bit stream written by BitEncoder: bits are read least significant first within each
 * byte, and the first 3 bits give the padding count.
 */
public class BitDecoder {

    private byte[] data = null;
    private int paddingBits;
    
    private int bitMask;
    private int byteIndex;
    private int bitPosition;
    StringBuffer buf;
    
    private int bitCount = 0;
    private boolean parsing = false;
    
    public BitDecoder() {
        buf = new StringBuffer();
    }
    
    public void parse(byte[] data) {
        parsing = true;
        this.data = data;
        bitMask = 1;
        byteIndex = 0;
        bitPosition = 0;
        
        if (this.data == null || data.length <= 0) {
            bitCount = 0;
        } else {
            // While parsing is set, the header read skips the bitCount bound and leaves
            // bitPosition at 0, so later positions count payload bits only.
            paddingBits = getNextValue(3);
            // Two bytes with padding 5 give 16 - 5 - 3 = 8 payload bits.
            bitCount = (data.length * 8) - paddingBits - 3;
        }
        
        parsing = false;
    }
    
    public int size() {
        return this.bitCount;
    }
    
    public int getNextValue(int b) {
        
        int val = 0;
        int bitVal = 1;
        int i = 0;
        
        if (b > 32) b = 32;
        
        for (i = 0; i < b; i++) {
            
            // Bits past the payload are not read, so they come back as 0.
            if (parsing || (bitPosition <= bitCount - 1)) {
                
                if ((data[byteIndex] & bitMask) != 0) {
                    val |= bitVal;
                }
                
                bitVal = bitVal << 1;
                
                if (bitMask == 128) {
                    bitMask = 1;
                    byteIndex++;
                } else {
                    bitMask = bitMask << 1;
                }
                
                if (!parsing) bitPosition++;
            }
        }
        
        return val;
    }
    
    
    public String getNextValue() {
        return getNextValue((byte)8);
    }
    
    /**
     * Reads a length prefix of numChars bits, then one 7-bit index per character. An index beyond
     * the table becomes index 0.
     */
    public String getNextValue(byte numChars) {
        int i;
        int count;
        int val;
        String charSet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c5\u00c4\u00d6abcdefghijklmnopqrstuvwxyz\u00e5\u00e4\u00f60123456789\u00c0\u00e0\u00c1\u00e1\u00c2\u00e2\u00c3\u00e3\u0153\u00c9\u00e9\u00c8\u00e8\u00cb\u00eb\u00ca\u00ea\u00d0\u00df\u00ce\u00ee\u00cf\u00ef\u00cc\u00ec\u00cd\u00ed\u00f8\u00f2\u00f3\u00f4\u00f5\u00f1\u00fc\u00f9\u00fb\u00fa\u00fd\u00a3$\u00de\u00c7.,?!'\"-()@/:_";
        
        count = getNextValue((int)numChars);
        // The buffer is reused, and only the returned String outlives the next call.
        buf.setLength(0);
        
        for (i = 0; i < count; i++) {
            val = getNextValue(7);
            
            // look across the character set for this value
            if (val >= charSet.length()) val = 0;
            buf.append(charSet.charAt(val));
        }
        
        return buf.toString();
    }
    
    public boolean hasMoreValues() {
        if (data == null || bitPosition >= bitCount) {
            return false;
        } else {
            return true;
        }
    }
}
