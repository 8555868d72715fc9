package pcms2.standings.generator.calc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import pcms2.services.scoring.CalculationResult;

/**
 * This class defines calculation result for both ICPC and IOI.
 */
public class ICPCAndIOICalculationResult implements CalculationResult, Serializable {

    /**
     * Fixed set of categories; the array index of each name is its slot in values and its order in
     * the serialized stream.
     */
    private static final String CATEGORIES[] = {
        ICPCCalculatorSession.SOLVED_CATEGORY, 
        ICPCCalculatorSession.PENALTY_CATEGORY, 
        ICPCCalculatorSession.TIME_CATEGORY,
        ICPCCalculatorProblem.ACCEPTED_CATEGORY,
        ICPCCalculatorProblem.ATTEMPTS_CATEGORY,
        IOICalculatorProblem.SCORE_CATEGORY};
    
    /**
     * Every slot starts at 0, so categories never set read back as 0.
     */
    private int values[] = new int[CATEGORIES.length];

    public void setCategoryScore(String category, int score) {
        for (int i = 0; i < CATEGORIES.length; i++) 
            if (CATEGORIES[i].equals(category)) {
                values[i] = score;
                return;
            }
        // Only names in CATEGORIES can be stored; any other name fails here.
        throw new RuntimeException("Invalid category in ICPC or IOI score table");
    }

    public int getCategoryScore(String category) {
        for (int i = 0; i < CATEGORIES.length; i++) 
            if (CATEGORIES[i].equals(category)) {
                return values[i];
            }
        // Unlike setCategoryScore, an unknown category reads as 0 rather than failing.
        return 0;
    }

    public String[] getCategories() {
        // Returns the shared static array itself, so callers must not modify it.
        return CATEGORIES;
    }

    public static void writePackedInt(ObjectOutputStream os, long v) throws IOException {
        // It writes a packed version of a signed long to an ObjectOutputStream. 
        // Values from -64 up to 63 are written in a single byte. Then it grows
        // up to 8 extra bytes. 
        int bnum = 0; long t = 64; byte lead = 0;
        // Each extra byte widens the range by 7 bits and sets one more leading 1 bit in the
        // header. Example: 100 needs one extra byte, giving header 0x80 and then byte 0x64.
        while ((-t>v||v>=t)&&bnum<8) { t<<=7; bnum++; lead|=1<<8-bnum; } // lead = ( lead | (1<<8)>>bnum )
        os.writeByte((byte) ((lead |                                           // we write the header
                        ((v>>>(bnum<<3)) & ~(1<<(7-bnum))) )));          // and the remaining high bits of the value
        for (int i = 1; i <= bnum; i++) 
            os.writeByte((byte) (0xFFL & (v>>>(((bnum-i)<<3)))));    // eight bits of the actual value for each of the 
                                                                     // excessive bytes. 
    }

    public static long readPackedInt(ObjectInputStream is) throws IOException {
        byte b = is.readByte();
        // Counts and clears the leading 1 bits of the header; s ends as one plus the number of
        // extra bytes.
        int s=1; for (byte t=(byte)0x80; (b&t)!=0; t=(byte)((t&0xFF)>>1)) { b^=t; s++; }
        // Shifting left then arithmetic right sign-extends the header's remaining value bits.
        long v = (byte)((byte)(b<<s)>>>s);
        for (int i = 1; i < s; i++) {
            b = is.readByte();
            // With eight extra bytes the header holds no value bits, so the sign comes from the
            // first extra byte.
            if (b < 0 && i == 1 && s >= 8)
                v = -1L;                                    
            v = v << 8 | (b & 0xFF);
        }
        return v;
    }


    /**
     * This method writes scoring results in a compact way.
     * For each category the number of bits needed for the largest value is written first.
     * Categories that are all zero take no further space, 0-1 categories (like which
     * problems have been accepted) are packed 32 results per int, and all other values
     * are written as packed ints.
     */
    public static void writeCalculationResults(ObjectOutputStream os, ICPCAndIOICalculationResult[] results) throws IOException {
        writePackedInt(os, results.length);
        for (int i = 0; i < CATEGORIES.length; i++) {
            int maxabs = 0;
            for (int j = 0; j < results.length; j++) 
                maxabs = Math.max(maxabs, results[j].values[i]);
            // bits is the smallest count with 2^bits > maxabs: 0 when all values are 0 or
            // negative, 1 when the maximum is 1. Negative values never raise it, so a category
            // whose values are only 0 or negative is written as bits 0 and reads back as all
            // zeros.
            int bits; for (bits = 0; 1<<bits <= maxabs && bits < 32; bits++);
            writePackedInt(os, bits);
           
            switch (bits) {
                case 0: break;
                case 1: 
                    // Always writes results.length / 32 + 1 ints, one extra when the length is a
                    // multiple of 32; the reader loops the same way so the stream stays aligned.
                    for (int j = 0; j < results.length / 32 + 1; j++) {
                        int r = 0, k;
                        for (k = 0; k < 32 && (j * 32 + k) < results.length; k++) 
                            r = r << 1 | results[j * 32 + k].values[i];
                        // Left-aligns the last partial word so the reader can take bits from bit
                        // 31 downward.
                        r <<= (32 - k);
                        os.writeInt(r);
                    }
                    break;
                default:
                    for (int j = 0; j < results.length; j++) {
                        writePackedInt(os, results[j].values[i]);
                    }
                    break;
            }
        }
    }

    public static ICPCAndIOICalculationResult[] readCalculationResults(ObjectInputStream is) throws IOException {
        ICPCAndIOICalculationResult results[] = new ICPCAndIOICalculationResult[(int) readPackedInt(is)];
        for (int j = 0; j < results.length; j++) 
            results[j] = new ICPCAndIOICalculationResult();
        for (int i = 0; i < CATEGORIES.length; i++) {
            // Categories must be read in the same order they were written, since the stream
            // carries no names.
            int bits = (int) readPackedInt(is);
            switch (bits) {
                case 0: break;
                case 1: 
                    for (int j = 0; j < results.length / 32 + 1; j++) {
                        int r = is.readInt();
                        for (int k = 0; k < 32 && (j * 32 + k) < results.length; k++) {
                            // The top bit is the next result's value.
                            results[j * 32 + k].values[i] = (r >> 31) & 1;
                            r <<= 1;
                        }
                    }
                    break;
                default:
                    for (int j = 0; j < results.length; j++) {
                        results[j].values[i] = (int) readPackedInt(is); 
                    }
                    break;
            }
        }
        return results;
    }

}
