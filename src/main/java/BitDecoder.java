/**
 * Reads a bit stream written least significant bit first, whose first three bits give how many
 * padding bits end the last byte. parse() must run before any read: it loads the array, reads that
 * header and sets the payload length. After that, getNextValue(int) returns fixed-width fields,
 * and the string forms read a length followed by 7-bit indices into Constants.CHAR_TABLE.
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
            // While parsing is set, getNextValue reads without checking bitCount or advancing
            // bitPosition, so the three header bits are not counted in the payload. Example: two
            // bytes with padding 5 give 16 - 5 - 3 = 8 payload bits.
            paddingBits = getNextValue(3);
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
            
            // A requested bit past bitCount is skipped and adds 0 to the value, so reads beyond
            // the end return zero bits.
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
    
    public String getNextValue(byte numChars) {
        int i;
        int count;
        int val;
        
        count = getNextValue((int)numChars);
        buf.setLength(0);
        
        for (i = 0; i < count; i++) {
            val = getNextValue(7);
            
            // look across the character set for this value
            if (val >= Constants.CHAR_TABLE.length()) val = 0;
            buf.append(Constants.CHAR_TABLE.charAt(val));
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
