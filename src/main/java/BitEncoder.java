/*
 * Packs values into bytes least significant bit first, in the format BitDecoder reads. reset()
 * leaves the first three bits of the first byte empty, and the addValue calls append fields after
 * them. getBytes() flushes the partial byte and writes the count of unused trailing bits into
 * those three header bits. size() counts only the bits added, not the header.
 */
import java.io.ByteArrayOutputStream;

public class BitEncoder {

    private ByteArrayOutputStream output = null;
    private byte bitOffset;
    private byte currentByte;
    private int totalBits;
    private BitDecoder decoder = null;
 

    public BitEncoder() {
        output = new ByteArrayOutputStream();
        reset();
    }
    
    public void addValue(String str) {
        addValue(str, 8);
    }
    
    public void addValue(byte[] val) {
        addValue(val, 8);
    }
    
    public void addValue(byte[] val, int prefixNumBits) {
        int i = 0;
        
        if (val != null) {
            if (decoder == null) decoder = new BitDecoder();
            
            decoder.parse(val);
            
            i = decoder.size();
            
            if (prefixNumBits > 0) {
                int maxVal = 1;
                
                for (int h = 0; h < prefixNumBits; h++) {
                    maxVal *= 2;
                }
                
                // Returns without writing anything when the payload bit count does not fit in the
                // prefix; with 8 prefix bits the limit is 255.
                if (i > --maxVal) return;

                addValue(i, prefixNumBits);
            }
            
            // Bits are copied one at a time because the source payload starts after the three-bit
            // header of its first byte.
            for (int g = 0; g < i; g++) {
                addValue(decoder.getNextValue(1), 1);
            }
        }
    }
    
    public void addValue(String str, int prefixNumBits) {
        int i = str.length();

        if (prefixNumBits > 0) {
            int maxVal = 1;
            
            for (int h = 0; h < prefixNumBits; h++) {
                maxVal *= 2;
            }
            
            // Unlike the byte array form, a string that is too long is cut to the prefix maximum,
            // for example 255 characters with an 8-bit prefix.
            if (i > --maxVal) i = maxVal;
            addValue(i, prefixNumBits);
        }
        
        for (int h = 0; h < i; h++) {
            int val = Constants.CHAR_TABLE.indexOf(str.charAt(h));
            // Characters travel as indices into the table BitDecoder reads. A character not in the
            // table is sent as index 0.
            if (val == -1) val = 0;
            addValue(val, 7);
        }
    }

    public void addValueMinimumPrefixed(int value, int prefixNumBits) {
        int numBitsNeeded = 1;
        int numValuesPern = 1;
        
        // Finds the smallest width whose all-ones value is at least value. For 5 the range goes 1,
        // 3, 7, giving 3 bits, so 3 is written in prefixNumBits bits and then 5 in 3 bits.
        while (value > numValuesPern) {
            // 1 + the previous bit, subsequent values double the range
            numValuesPern = (numValuesPern << 1) | 1;
            numBitsNeeded++;
        }
        
        addValue(numBitsNeeded, prefixNumBits);
        addValue(value, numBitsNeeded);
    }

    public int size() {
        return totalBits;
    }
    
    public void addValue(int val, int numBits) {
        int i;

        if (numBits > 0) {
            for (i = 0; i < numBits; i++) {
                currentByte |= ((val & 1) << bitOffset);
                
                bitOffset++;
                totalBits++;
                
                if (bitOffset == 8) {
                    output.write(currentByte);                    
                    currentByte = 0;
                    bitOffset = 0;
                }
    
                val = val >> 1;
            }       
        }
    }

    public byte[] getBytes() {
        byte[] bytes = null;
        
        if (bitOffset != 0) output.write(currentByte);

        bytes = output.toByteArray();
        
        if (bytes.length > 0) {
            // Example: 10 added bits leave bitOffset at (3 + 10) % 8 = 5, so 3 padding bits are
            // recorded and the decoder sees 16 - 3 - 3 = 10.
            bytes[0] = (byte)(bytes[0] | ((8 - bitOffset) % 8));
        }
        
        return bytes;
    }
    
    public void reset() {
        output.reset();
        currentByte = 0;
        totalBits = 0;
        bitOffset = 3;
    }
    
}
