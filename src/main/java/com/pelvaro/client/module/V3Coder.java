/*
 * Adaptive compressor and decompressor for byte streams that share one history buffer. Each byte
 * is first predicted from a hash of the three bytes before it. When the table entry fits the
 * context, a flag bit either accepts the predicted byte, which may open a string copied from
 * earlier history and followed by a variable-length length code, or rejects it. Rejected and
 * unpredicted bytes are coded by an adaptive Huffman coder that codes a frequency band and then
 * the index within it. V3Reducer writes this bit stream and V3Expander reads it back into
 * redexData_historyBuffer, which also holds the expander's output; the expander has to get the
 * reducer's output in the order it was made, with the same coder choices. On channel 61 the
 * expander walks the thinwire drawing commands in the data, picking a coder for each byte from its
 * syntax type and carrying unfinished commands and pixel runs to the next call in the
 * redexData_Current fields.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.util.MutableInt;

/**
 * Every field belongs to the instance and is shared by all methods, so one object works either as
 * a reducer or as an expander, as fixed by the constructor's flag, and its calls run one at a
 * time. A reducer instance never fills the CODER.Decoding tables that expansion reads. The
 * constructor only allocates; V3FinishInitialization has to succeed before the first V3Reducer or
 * V3Expander call.
 */
class V3Coder {
    /**
     * Index at which each of the nine frequency bands begins, plus an end marker:
     * {0,1,2,4,8,...,128,256}. Band 0 holds index 0 alone, and band b above 0 covers indices
     * 2^(b-1) to 2^b - 1, so band 8 spans 128..255.
     */
    private static final short[] StartOfBand;
    /**
     * Bits that follow a band's Huffman code to pick the index inside the band: 0 for bands 0 and
     * 1, and b-1 for band b. Band 8, with 128 indices, takes 7 extra bits.
     */
    private static final byte[] NrOfExtraBits;
    /**
     * Starting band counts in proportion to the band widths, {1,1,2,4,...,128}, so the first codes
     * built by InitCoder favour neither narrow nor wide bands per index.
     */
    private static final short[] InitialFrequency;
    /**
     * Inverse of StartOfBand, giving the band of each index, e.g. IndexToBand[37] = 6 because 37
     * lies in 32..63. The reducer uses it to find the band of a byte's current index.
     */
    private static final byte[] IndexToBand;
    /**
     * Successor of each index inside its own band, wrapping to the band's start, e.g. 4→5→6→7→4.
     * Index 0 and index 1 each map to themselves. CODER.NextVictim walks this table to choose the
     * slot a coded value is swapped into next.
     */
    private static final byte[] NextVictim;
    /**
     * Bit length of the short string length code for lengths 1..127: 2i+1 when the length lies in
     * [2^i, 2^(i+1)). That gives 1 bit for length 1, 3 bits for 2..3, 5 bits for 4..7 and 13 bits
     * for 64..127.
     */
    private static final byte[] StringEncodingNrOfBits;
    /**
     * The short code itself, read least significant bit first: i zero bits, a one, then the i bits
     * of length - 2^i. For length 5 (i = 2, offset 1) this is 4 | (1 << 3) = 12, sent as the bits
     * 0,0,1,1,0.
     */
    private static final short[] StringEncodingBitPattern;
    /**
     * Indexed by the next 7 stream bits: one more than the position of the lowest set bit, the
     * count of prefix bits (zeros plus the one) to skip. Entry 0 stays 0 because seven zero bits
     * mark the long form, which is decoded separately.
     */
    private static final byte[] StringDecodingNrOfBits;
    /**
     * Two to the power of the lowest set bit's position, the smallest length in that code's range;
     * the payload bits are ORed in under it.
     */
    private static final byte[] StringDecodingBaseIndex;
    /**
     * Position of the lowest set bit, which is the number of payload bits after the prefix.
     */
    private static final byte[] StringDecodingNrOfExtraBits;
    /**
     * (1 << payload bits) - 1 for each entry, used to cut the payload out of the bit window before
     * it is dropped.
     */
    private static final byte[] StringDecodingExtraBitsMask;
    /**
     * Total byte count of a coordinate pair, indexed by the top two bits of its first byte: 00 →
     * 1, 01 → 2, 10 → 4, 11 → 8.
     */
    private static final byte[] NrOfXyBytes;
    /**
     * One flag per nibble value of a ROP3 code, combined by IsSourceROP.
     */
    private static final byte[] SpecialRopCode;
    /**
     * Syntax types for the first, second and third byte of a color, in the order DecodeColor reads
     * them.
     */
    private static final byte[] ColorTypes;
    /**
     * Indexed by the low six bits of a bitmap encoding command byte; the 64 entries cover every
     * such index.
     */
    private final static int[] LengthDecodeTable;
    
    
    /**
     * States of the V3Reducer state machine; the state sits in a local variable and the labeled
     * blocks in V3Reducer jump to the code for it. The expander's bitmap parsers also store
     * NEXT_BYTE and NEXT_STRING_BYTE in redexData_CurrentState to mark whether a cut-off run of
     * raw pixels is pending.
     */
    private static final int INITIAL = 0;
    private static final int NEXT_SECTION = 1;
    private static final int NEXT_BYTE = 2;
    private static final int NEXT_STRING_BYTE = 3;
    private static final int UNMATCHED_BYTE = 5;
    private static final int END_OF_STRING = 4;
    private static final int END_OF_SECTION_IN_STRING = 6;
    private static final int END_OF_SECTION = 7;
    private static final int FINISH = 8;
    
    
    /* Number of frequency bands used by each coder. */
    private static final int NR_OF_BANDS = 9;
    
    
    /** all bytes that contain colors are in the range [T_COLOR_0..T_COLOR_2] */
    private static final byte T_COLOR_0 = 14;
    private static final byte T_COLOR_1 = 15;
    private static final byte T_COLOR_2 = 16;
    
    // other syntax types below...
    
    private static final byte T_COMMAND = 0;
    /**
     * Syntax types double as coder numbers: ExpandByte indexes redexData_coders with them. Equal
     * values therefore share one adaptive coder (T_NUMBER, T_COLOR_2 and T_BUCKET_2 are all 16),
     * and parsing thinwire data needs coders up to index 19.
     */
    private static final byte T_NUMBER = 16;
    private static final byte T_SMALL_NUMBER = 18;
    /**
     * The first byte of a coordinate pair uses T_SIGNED_XY or T_UNSIGNED_XY and its further bytes
     * use the matching _EXTRA type, so size prefixes and payload bytes build separate statistics.
     */
    private static final byte T_SIGNED_XY = 10;
    private static final byte T_UNSIGNED_XY = 12;
    private static final byte T_SIGNED_XY_EXTRA = 11;
    private static final byte T_UNSIGNED_XY_EXTRA = 13;
    private static final byte T_OBJECT = 5;
    private static final byte T_CONTROL = 17;
    private static final byte T_BUCKET_0 = 14;
    private static final byte T_BUCKET_1 = 15;
    private static final byte T_BUCKET_2 = 16;
    private static final byte T_BUCKET_3 = 17;
    private static final byte T_BUCKET_4 = 18;
    private static final byte T_BUCKET_5 = 19;
    /**
     * First byte of each rectangle in a complex clip region, kept apart from ordinary signed
     * pairs.
     */
    private static final byte T_START_CLIP_RECTANGLE = 4;
    /**
     * A handle is two bytes, low byte first; glyph handles in a text command have their own
     * low-byte coder but share T_HANDLE_HIGH with every other handle.
     */
    private static final byte T_GLYPH_HANDLE_LOW = 1;
    private static final byte T_HANDLE_LOW = 19;
    private static final byte T_HANDLE_HIGH = 9;
    /**
     * Command bytes of a compressed bitmap use T_BITMAP_ENCODING, and the first byte of each big
     * number after them uses T_BITMAP_ENCODING_EXTRA.
     */
    private static final byte T_BITMAP_ENCODING = 2;
    private static final byte T_BITMAP_ENCODING_EXTRA = 8;
    /**
     * First byte of each pixel; the further bytes of a multi-byte pixel use the bucket types,
     * T_BUCKET_1 for the second byte and so on.
     */
    private static final byte T_FIRST_BYTE_OF_PIXEL = 3;
    private static final byte T_SPARE_STOPPABLE = 6;
    private static final byte T_SPARE_NOT_STOPPABLE = 7;
    
    /**
     * Weighting that each 15 or 24 bit bitmap starts with. Being negative, it makes the first
     * pixel run of every bitmap use the branch for a weighting of zero or less, and it takes
     * eleven more long-form pixels than one-byte pixels to reach a positive weighting.
     */
    private static final int TW2_INITIAL_PHOTOGRAPHIC_WEIGHTING = - 10;
    
    /**
     * Data on this channel goes through ExpandThinwireData; any other channel is expanded with the
     * single coder given by decoderNr.
     */
    private static final int V3_SPECIAL_THINWIRE_CHANNEL = 61;
    
    /* States the expander can stop in after a section has been completed: */
    private static final byte HIGHEST_STOPPABLE_STATE = T_SPARE_STOPPABLE;
    
    /* Offsets into an encoding entry of a coder: */
    private static final int INDEX_NR_OF_BITS = 0;
    private static final int INDEX_BIT_PATTERN = 1;
    private static final int INDEX_NR_OF_EXTRA_BITS = 2;
    private static final int INDEX_EXTRA_BITS_MASK = 3;
    
    /* Bits in the control field of a draw path command */
    private static final int PATH_TYPE_STRIPS = 0;
    private static final int PATH_TYPE_SEGMENTS = 1;
    /**
     * Bits of the draw path control byte: bit 7 set means the path data follows inline instead of
     * a cached handle, bit 3 announces a mix byte, bit 4 a color, and the low three bits pick
     * strips or segments.
     */
    private static final int PATH_CONTROL_NOT_CACHED = (1 << 7);
    private static final int PATH_CONTROL_MIXCHANGE = (1 << 3);
    private static final int PATH_CONTROL_COLORCHANGE = (1 << 4);
    private static final int PATH_CONTROL_TYPE = (1 << 0) | (1 << 1) | (1 << 2);
    
    /**
     * The first rebuild after InitCoder comes after 51 countdown checks, since the post-decrement
     * test fires when the value read is 0; the gaps then grow by half each time, 50, 75, 112, 168,
     * 252, 378, and stay at 500.
     */
    private static final int RECALC_COUNTDOWN_LIMIT = 500;
    private static final int INITIAL_RECALC_COUNTDOWN = 50;
    
    /**
     * Bitmap types from the low nibble of a cached bitmap's control byte; TW2_15BPP and TW2_24BPP
     * also serve as color depths in the init command.
     */
    private static final int TW2_1BPP = 0x01;
    private static final int TW2_4BPP = 0x02;
    private static final int TW2_8BPP = 0x03;
    private static final int TW2_15BPP = 0x04;
    private static final int TW2_24BPP = 0x05;
    
    /**
     * Codec numbers from the high nibble of a cached bitmap's control byte. BMP_CODEC_NULL means
     * plain pixels without command bytes, and a JPEG 24 bit bitmap is parsed as a general object.
     */
    private static final int BMP_CODEC_NULL = 0;
    private static final int BMP_CODEC_ID_JPEG_LOSSY = 3;
    
    /**
     * Object types from the first byte after the length of a new cached object; an unlisted type
     * sets parser error 3.
     */
    private static final int TW2_CACHE_OBJ_ID_BITMAP = 1;
    private static final int TW2_CACHE_OBJ_ID_1BPP_GLYPH = 2;
    private static final int TW2_CACHE_OBJ_ID_RGB_PALETTE = 3;
    private static final int TW2_CACHE_OBJ_ID_INDEX_PALETTE = 4;
    private static final int TW2_CACHE_OBJ_ID_COMPLEX_RECT_REGION = 5;
    private static final int TW2_CACHE_OBJ_ID_STRIP = 6;
    private static final int TW2_CACHE_OBJ_ID_SEGMENT = 7;
    
    /**
     * Bits of the source control byte of a BITBLT with a source ROP, and of the pattern brush
     * control byte.
     */
    private static final int BITBLT_SOURCE_BMP_CONTROL_bCLIP = 2;
    private static final int BITBLT_SOURCE_BMP_CONTROL_bHAS_PALETTE = 1;
    private static final int BITBLT_SOURCE_BMP_CONTROL_bFromRemoteSurface = 4;
    private static final int PATTERN_BRUSH_CONTROL_bHAS_PALETTE = 0x01;
    private static final int PATTERN_BRUSH_CONTROL_bOFFSET = 0x02;
    
    /**
     * Thinwire command bytes, read with the T_COMMAND coder at the top of ExpandThinwireData's
     * loop; a byte without a case there sets parser error 4 and ends the parse.
     */
    private static final int CMD_TW2_INIT = 0x90;
    private static final int CMD_TW2_SET_MOUSE_POINTER = 0x91;
    private static final int CMD_TW2_HIDE_MOUSE_POINTER = 0x92;
    private static final int CMD_TW2_NULL_CLIP_REGION = 0x93;
    private static final int CMD_TW2_SIMPLE_CLIP_REGION = 0x94;
    private static final int CMD_TW2_COMPLEX_CLIP_REGION = 0x95;
    private static final int CMD_TW2_NEW_SOLID_BRUSH = 0x96;
    private static final int CMD_TW2_NEW_PATTERN_BRUSH = 0x97;
    private static final int CMD_TW2_CHANGE_TEXT_MODE = 0x98;
    private static final int CMD_TW2_CHANGE_TEXT_COLOR = 0x99;
    private static final int CMD_TW2_CHANGE_TEXT_BACKGROUND_COLOR = 0x9a;
    private static final int CMD_TW2_CHANGE_PALETTE = 0x9b;
    private static final int CMD_TW2_SOLID_FILL = 0x9c;
    private static final int CMD_TW2_SOLID_FILL_NEW_COLOR = 0x9d;
    private static final int CMD_TW2_SOLID_FILL_NO_CLIPPING = 0x9e;
    private static final int CMD_TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING = 0x9f;
    private static final int CMD_TW2_PARTIAL_BITBLT_TRICK = 0xa0;
    private static final int CMD_TW2_BITBLT_TRICK = 0xa1;
    private static final int CMD_TW2_SCR_TO_SCR_BLT = 0xa2;
    private static final int CMD_TW2_BITBLT = 0xa3;
    private static final int CMD_TW2_TEXTOUT = 0xa4;
    private static final int CMD_TW2_DRAW_PATH = 0xa5;
    private static final int CMD_TW2_CACHE_NEW_OBJECT = 0xa6;
    private static final int CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE = 0xa7;
    private static final int CMD_TW2_CACHE_EXTEND_OBJECT = 0xa8;
    private static final int CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE = 0xa9;
    private static final int CMD_TW2_CACHE_WRITE_DISK_OBJECTS = 0xaa;
    private static final int CMD_TW2_CACHE_WRITE_DISK_COOKIES = 0xab;
    private static final int CMD_TW2_CACHE_READ_DISK_OBJECT = 0xac;
    private static final int CMD_TW2_CACHE_PURGE_MEMORY_CACHE = 0xad;
    private static final int CMD_TW2_START_STOPWATCH = 0xae;
    private static final int CMD_TW2_STOP_STOPWATCH = 0xaf;
    private static final int CMD_TW2_CACHE_RECOVERY_MARKER = 0xb0;
    private static final int CMD_TW2_SAVE_SCREEN_BITS = 0xb1;
    private static final int CMD_TW2_RESTRORE_AND_FREE_SCREEN_BITS = 0xb2;
    private static final int CMD_TW2_FREE_SCREEN_BITS = 0xb3;
    private static final int CMD_TW2_CREATE_SURFACE = 0xb4;
    private static final int CMD_TW2_DELETE_SURFACE = 0xb5;
    private static final int CMD_TW2_CHANGE_SURFACE = 0xb6;
    private static final int CMD_TW2_BITBLT_SPEEDBROWSE = 0xb7;
    private static final int CMD_TW2_CREATE_SPEEDBROWSE_IMAGE = 0xb8;
    private static final int CMD_TW2_DELETE_SPEEDBROWSE_IMAGE = 0xb9;
    private static final int CMD_TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK = 0xba;
    private static final int CMD_TW2_ACTIVATE_THINWIRE_REDUCER = 0xbb;
    private static final int CMD_TW2_RESTORE_MOUSE_POINTER = 0xbc;
    private static final int CMD_TW2_STRETCHIMAGE_SPEEDBROWSE = 0xbd;
    
    
    /**
     * When 2048 or fewer bytes remain before the end of the usable history, both V3Reducer and
     * V3Expander move the head back to 4 before coding. Otherwise the reducer trims its input to
     * the room left and the expander throws if asked for more.
     */
    private static final int FORCE_WRAP_DISTANCE = 2048;
    
    /**
     * History bytes given up per coder beyond the default number, charged in
     * V3FinishInitialization.
     */
    private static final int V3_MAX_CODER_SIZE = 860;
    
    
    static {
        // The tables are built by formula; each field's comment gives the result and an example.
        int i;
        
        StartOfBand = new short[NR_OF_BANDS + 1];
        NrOfExtraBits = new byte[NR_OF_BANDS];
        InitialFrequency = new short[NR_OF_BANDS];
        IndexToBand = new byte[256];
        NextVictim = new byte[256];
        StringEncodingNrOfBits = new byte[128];
        StringEncodingBitPattern = new short[128];
        StringDecodingNrOfBits = new byte[128];
        StringDecodingBaseIndex = new byte[128];
        StringDecodingNrOfExtraBits = new byte[128];
        StringDecodingExtraBitsMask = new byte[128];
        
        StartOfBand[0] = 0;
        // Fills StartOfBand[1..9] with 1, 2, 4, ..., 256; StartOfBand[9] only marks the end of
        // band 8.
        for (i = 0; i <= 8; i++) {
            StartOfBand[i+1] = (short)(1 << i);
        }
        NrOfExtraBits[0] = 0;
        // Band i+1 gets i extra bits, so bands 1 to 8 get 0 to 7.
        for (i = 0; i <= 7; i++) {
            NrOfExtraBits[i + 1] = (byte) i;
        }
        InitialFrequency[0] = 1;
        // Band i+1 starts with a count equal to its width 2^i.
        for (i = 0; i <= 7; i++) {
            InitialFrequency[i + 1] = (short)(1 << i);
        }
        IndexToBand[0] = 0;
        // Band i+1 takes the 2^i indices from 2^i on; with i = 5 the indices 32..63 get band 6.
        for (i = 0; i <= 7; i++) {
            byte band = (byte)(i + 1);
            int countInBand = (1 << i);
            for (int j = 0; j < countInBand; j++) {
                IndexToBand[countInBand + j] = band;
            }
        }
        
        NextVictim[0] = 0;
        // Inside band i+1 each index points to the next and the last wraps to the first; for i = 0
        // the inner loop is empty and index 1 points to itself.
        for (i = 0; i <= 7; i++) {
            int countInBand = (1 << i);
            int lastInBand  =  countInBand - 1;
            for (int j = 0; j < lastInBand; j++) {
                int index = countInBand + j;
                NextVictim[index] = (byte)(index+1);
            }
            NextVictim[countInBand + lastInBand] = (byte) countInBand;
        }
        
        // setting up StringEncodingNrOfBits
        StringEncodingNrOfBits[0] = 0;
        // Lengths 2^i..2^(i+1)-1 take 2i+1 bits: i zeros, a one and i payload bits. With i = 6
        // that is 13 bits for 64..127.
        for (i = 0; i <= 6; i++) {
            byte nrOfBits = (byte)((i*2) + 1);
            int countInBand = 1 << i;
            for (int j = 0; j < countInBand; j++) {
                StringEncodingNrOfBits[countInBand + j] = nrOfBits;
            }                
        }
        
        // setting up StringEncodingBitPattern
        StringEncodingBitPattern[0] = 0;
        // baseValue is the marker bit 2^i and loopIncrement is 2^(i+1), the weight of the first
        // payload bit, so entry 2^i + j becomes 2^i | j·2^(i+1). For length 6 (i = 2, j = 2) that
        // is 4 | 16 = 20, sent as 0,0,1,0,1.
        int loopIncrement = 2, baseValue = 1;
        for (i = 0; i <= 6; i++) {
            int countInBand = 1 << i;
            int additionalValue = 0;
            for (int j = 0; j < countInBand; j++) {
                StringEncodingBitPattern[countInBand + j] = (short)(baseValue | additionalValue);
                additionalValue += loopIncrement;
            }
            loopIncrement <<= 1;
            baseValue     <<= 1;
        }
        
        // setting up StringDecodingNrOfBits
        StringDecodingNrOfBits[0] = 0;
        // For i = 1..7, every entry whose lowest set bit is bit i-1 (every other multiple of
        // 2^(i-1)) gets i, the prefix length up to and including that one. Entry 12 has its lowest
        // one at bit 2 and gets 3.
        for (i = 1; i <= 7; i++) {
            byte nrOfBits = (byte) i;
            int  band =  (1 << i) >>> 1;
            for (int j = band; j < 128; j += band * 2) {
                StringDecodingNrOfBits[j] = nrOfBits;
            }
        }
        
        // setting up StringDecodingBaseIndex
        StringDecodingBaseIndex[0] = 0;
        // i runs over 1, 2, 4, ..., 64, and every entry whose lowest set bit equals i gets i as
        // its length base; entry 12 gets 4.
        for (i = 1; i <= 64; i <<= 1) {
            int band = i << 1;
            byte value = (byte) i;
            for (int j = i; j < 128; j += band) {
                StringDecodingBaseIndex[j] = value;
            }
        }
        
        // setting up StringDecodingNrOfExtraBits
        StringDecodingNrOfExtraBits[0] = 0;
        // Entries whose lowest set bit is at position i-1 get i-1 payload bits. Entry 12 gets 2,
        // so the prefix 0,0,1 followed by payload bits 1,0 decodes to 4 | 1 = 5.
        for (i = 1; i < 8; i++) {
            byte nrOfExtraBits = (byte)(i - 1);
            int band = 1 << i;
            for (int j = band >>> 1; j < 128; j += band) {
                StringDecodingNrOfExtraBits[j] = nrOfExtraBits;
            }
        }
        
        // now setting up StringDecodingExtraBitsMask
        for (i = 0; i < StringDecodingExtraBitsMask.length; i++) {
            int nrOfExtraBits = StringDecodingNrOfExtraBits[i];
            // Entries with no payload bits get mask 0, which also covers entry 0.
            StringDecodingExtraBitsMask[i] = (byte) ((nrOfExtraBits > 0) ? ((1 << nrOfExtraBits) - 1) : 0);
        }
        
        // Sizes 1, 2, 4 and 8 bytes for the top-bit values 0 to 3 of a coordinate pair's first
        // byte.
        NrOfXyBytes = new byte[]{1,2,4,8};
        
        SpecialRopCode = new byte[]{
                    1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 
                    1, 0, 0, 0, 0, 1
                };
        
        // DecodeColor reads only the first redexData_NrOfColorBytes entries.
        ColorTypes = new byte[]{T_COLOR_0,T_COLOR_1,T_COLOR_2};
        
        /* Each entry holds the raw length in the high byte and the run length in the low byte;
         * a value of 255 in either of them means that a big number follows in the stream. */
        LengthDecodeTable = new int[]{
                    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                    255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266,
                    511, 512, 513, 514, 515, 516,
                    767, 768, 1024, 1280, 1536, 1792, 2048, 2304, 2560, 2816, 3072, 3328,
                    65280, 769, 1025, 1281, 1537, 1793,
                    65281, 770, 1026, 65282, 65535
                };
    }
    
    /** Node of the Huffman tree built by MakeHuffmanCodes. */
    private class NODE
    {
        /**
         * For leaves 0..8, the count of band i; for parents 9..15, the sum of both children.
         */
        int Frequency;
        /**
         * Link to the next node of the list sorted by ascending frequency; the list is only walked
         * between lowEndIndex and highEndIndex, so the -1 set on node 0 is never followed.
         */
        int nextIndex;
        /**
         * -1 for the two nodes directly under the implied root, which stops the upward walk that
         * reads a leaf's code.
         */
        int parentIndex;
        /**
         * The bit, 0 or 1, that selects this node under its parent.
         */
        int Code;
    }
    /** Adaptive Huffman coder state for one syntax type. */
    private class CODER
    {
        /**
         * ValueOfIndex and IndexOfValue are inverse permutations of the 256 byte values. A value's
         * index decides its band and thus its code, and both maps start as the identity in
         * InitCoder.
         */
        byte[] ValueOfIndex = new byte[256];
        byte[] IndexOfValue = new byte[256];
        /**
         * For each band, the slot that a value coded from that band is swapped into. It holds
         * indices of the next lower band, unrelated to the static table of the same name that
         * supplies its successor.
         */
        byte[] NextVictim = new byte[NR_OF_BANDS];
        /**
         * Uses of each band since the last rebuild; MakeHuffmanCodes builds the tree from these,
         * then halves them and keeps each at least 1.
         */
        int[] BandCount = new int[NR_OF_BANDS];
        /**
         * For each band: code length, code bits (first bit in bit 0), extra-bit count and
         * extra-bit mask, at the offsets given by the INDEX_ constants.
         */
        byte[][] Encoding = new byte[NR_OF_BANDS][4];
        /**
         * Maps the next 8 stream bits to (code length << 4) | band; filled only for expanders.
         */
        byte[] Decoding = new byte[256];
        /**
         * Countdown checks left before the codes are rebuilt. A check happens each time a 16-bit
         * word is stored by the reducer or loaded by the expander after a Huffman-coded byte.
         */
        int RecalcCountdown;
        /**
         * Gap to load into RecalcCountdown at the next rebuild; grows by half each time up to
         * RECALC_COUNTDOWN_LIMIT.
         */
        int NextRecalcCountdown;
        
        private CODER(){}
        
    }
    /**
     * Four-byte sink for V3Reducer when pOutput is null. The output position never advances there,
     * so words land at indices 0 and 1 and single bytes at index 0.
     */
    private byte[] redexData_DummyOutputBuffer;
    private int redexData_ActualNrOfCoders;
    /**
     * Upper bound checked against each decoded string length and against one expander call's
     * output length.
     */
    private int redexData_MaxVirtualWriteLength;
    /**
     * Indexed by encoderNr, decoderNr or a syntax type; only the first redexData_ActualNrOfCoders
     * entries are initialized.
     */
    private CODER[] redexData_coders;
    /**
     * Expander bit reader: the input array, the position of the next 16-bit word, a 32-bit window
     * read from its low end, and the count of valid bits in it, which is topped up by 16 whenever
     * it drops to 16 or less.
     */
    private byte[] redexData_compressedData;
    private int redexData_compressedIndex;
    private int redexData_CompressedBits;
    private byte redexData_NrOfCompressedBits;
    /**
     * Dictionary for predictions and strings as well as the expander's output. Positions 1 to 3
     * act as the context before the first head position 4.
     */
    private byte[] redexData_historyBuffer;
    /**
     * One entry per context hash: predicted byte in bits 24..31, the context's check bits, and in
     * the low bits the head position minus 4 at which that byte was stored.
     */
    private int[] redexData_hashTable;
    /**
     * Next history position to write; the reducer copies it into a local and writes it back when
     * it finishes.
     */
    private int redexData_headPos;
    /**
     * -1 when no string is open, 0 when a string just ended or its continuation must be confirmed
     * by the next call's first bit, otherwise the string bytes still to copy from matchPos.
     */
    private int redexData_StringLength;
    /**
     * History position of the next string byte to copy (expander) or to compare with (reducer).
     */
    private int redexData_matchPos;
    /**
     * Hash parameters: HashShift brings the high bits of the context key down to mix with the low
     * ones, HashTableMask keeps hashPower bits of the result, and HistoryBufferMask cuts the
     * position field out of an entry.
     */
    private int redexData_HashShift;
    private int redexData_HashTableMask;
    private int redexData_HistoryBufferMask;
    /**
     * Last input position at which a whole 16-bit word may be read; words beyond it are not read
     * from the array.
     */
    private int redexData_highestPhysicalUshort;
    /**
     * Context bits stored in a hash entry and compared on lookup: bits historyBufferPower to 23 of
     * the key, those not taken by the position field.
     */
    private int redexData_CheckMask;
    
    /**
     * Usable history length; V3FinishInitialization shrinks it to pay for extra coders, which
     * moves the wrap point earlier for both sides.
     */
    private int redexData_HistoryBufferLength;
    /**
     * When set, cached object data is coded as one block with T_OBJECT instead of being parsed by
     * object and bitmap type.
     */
    private boolean redexData_UseLightweightObjectParsing;
    /**
     * Whether the last call ended inside a string; read by V3Reducer's INITIAL state and set by
     * V3Expander from StringLength.
     */
    private boolean redexData_InString;
    private int redexData_DefaultNrOfCoders;
    /**
     * Reducers skip building Decoding tables in MakeHuffmanCodes.
     */
    private boolean redexData_Reducer;
    /**
     * Scratch nodes for MakeHuffmanCodes, which uses 16 of the 20: nine leaves and seven parents.
     */
    private NODE[] redexData_Nodes = new NODE[20];
    
    /**
     * Parser state carried across expander calls: the command being continued, its bytes still to
     * come (CurrentLength), a pending raw pixel run (CurrentSubLength), object type, bitmap type
     * and codec, and the resume state NEXT_BYTE or NEXT_STRING_BYTE.
     */
    private byte redexData_CurrentCodecID;
    private byte redexData_CurrentBitmapType;
    private int redexData_CurrentCommand;
    private int redexData_CurrentLength;
    private int redexData_CurrentSubLength;
    private byte redexData_CurrentObjectType;
    private byte redexData_CurrentState;
    /**
     * Running weighting of the current 15 or 24 bit bitmap; PhotographicWeightingCarriedOver holds
     * only the sign (+1 or -1) of the branch a cut-off run was using.
     */
    private int redexData_CurrentPhotographicWeighting;
    private int redexData_PhotographicWeightingCarriedOver;
    /**
     * Bytes per color, set by the init command from its color depth; before any init command it is
     * 0 and DecodeColor reads nothing.
     */
    private byte redexData_NrOfColorBytes;
    private int redexData_ThinwireParserLevel;
    /**
     * Both are reset at the start of each V3Expander call, and any nonzero value makes it throw.
     * Once the expander code is set, ExpandByte and ExpandBytes return without decoding.
     */
    private byte redexData_ThinwireParserErrorCode;
    private byte redexData_ExpanderErrorCode;
    /**
     * Bytes the current call still has to produce. ExpandByte and ExpandBytes subtract their count
     * before decoding, so the parsers clip their work to it; a value other than 0 at the end means
     * the parse overran or stopped early.
     */
    private int redexData_NrOfExpanderBytesRemaining;
    private int redexData_EncodingNr;
    
    private boolean redexData_FullyInitialized;
    
    V3Coder(byte historyBufferPower, int defaultNumberCoders, boolean reduce)
    {
        redexData_DummyOutputBuffer = new byte[4];
        // Only allocates: no coder is usable until V3FinishInitialization has run InitCoder on it.
        initReducerExpander(historyBufferPower, defaultNumberCoders, reduce);
    }
    
    /**
     * Rebuilds a coder's band codes from BandCount. It sorts the nine bands into a list by
     * ascending frequency, merges the two lowest seven times as in Huffman's method, and reads
     * each leaf's code by walking its parent links. It then fills Encoding and, for expanders,
     * Decoding, halves the counts and resets the countdown. InitCoder calls it, and so do the
     * coding loops of both sides when RecalcCountdown runs out.
     */
    private void MakeHuffmanCodes(CODER coder) {
        NODE[] nodes = redexData_Nodes;
        int[] bandCounts = coder.BandCount;
        byte[][] encodings = coder.Encoding;
        byte[] decodings = coder.Decoding;
        boolean reducer = redexData_Reducer;
        int lowEndIndex;
        int highEndIndex;
        int nextFreeNodeIndex;
        int firstChildIndex;
        int secondChildIndex;
        int frequency;
        int band, encodingIndex;
        int nodeIndex, prevNodeIndex;
        int nrOfCodeBits, nrOfExtraBits;
        int stepSize;
        int code;
        
        // set up first node
        nodes[0].Frequency = bandCounts[0];
        // Node i is the leaf of band i, so the code walk later can start at nodeIndex = band.
        nodes[0].nextIndex = -1;
        lowEndIndex = highEndIndex = 0;
        nextFreeNodeIndex = 1;
        
        // We will setup a list of NODEs that accounts for all codes in
        // all bands.  The list will be made in such a way that the nodes
        // with the lowest frequency will be at the front of the list.
        for (band = 1; band < NR_OF_BANDS; band++) {
            frequency = bandCounts[band];
            
            // Three cases keep the list sorted: a count not above the head goes in front, a count
            // below the tail goes in the middle after a scan, and anything else becomes the new
            // tail. Ties with the head go before it and ties with the tail go after it.
            if (frequency <= nodes[lowEndIndex].Frequency) {
                nodes[nextFreeNodeIndex].nextIndex = lowEndIndex;
                lowEndIndex = nextFreeNodeIndex;
            } else if (frequency < nodes[highEndIndex].Frequency) {
                prevNodeIndex = lowEndIndex;
                // The scan starts after the head and stops at the first node not below the new
                // count; it stops by the tail at the latest, because the tail's count is larger.
                for (nodeIndex = nodes[lowEndIndex].nextIndex; frequency > nodes[nodeIndex].Frequency; nodeIndex = nodes[nodeIndex].nextIndex) {
                    prevNodeIndex = nodeIndex;
                }
                nodes[prevNodeIndex  ].nextIndex      = nextFreeNodeIndex;
                nodes[nextFreeNodeIndex].nextIndex = nodeIndex;
            } else {
                nodes[highEndIndex].nextIndex = nextFreeNodeIndex;
                highEndIndex = nextFreeNodeIndex;
            }
            nodes[nextFreeNodeIndex].Frequency = frequency;
            nodes[nextFreeNodeIndex].parentIndex = -1;
            nextFreeNodeIndex++;
        }
        
        // repeatedly combine the two nodes with the lowest frequency under a new parent NODE
        for (band = 2; band < NR_OF_BANDS; band++) {
            // These two have the lowest frequency
            // take the first Node in the list and set it as first child
            firstChildIndex = lowEndIndex;
            // take the second Node in the list and set it as second child
            secondChildIndex = nodes[lowEndIndex].nextIndex;
            
            // advance the FIRST node pointer two times
            lowEndIndex = nodes[secondChildIndex].nextIndex;
            
            // Make a new NODE that is the parent of these two
            nodes[    firstChildIndex].parentIndex = nextFreeNodeIndex;
            // Seven merges (band only counts them) reduce nine nodes to two. Each merge has at
            // least three nodes to take from, so the tail is never one of the two removed and
            // highEndIndex stays valid.
            nodes[    firstChildIndex].Code        = 0;
            nodes[secondChildIndex].parentIndex = nextFreeNodeIndex;
            nodes[secondChildIndex].Code        = 1;
            
            // sum their frequency and pass it to the new PARENT NODE
            frequency = nodes[    firstChildIndex].Frequency + nodes[secondChildIndex].Frequency;
            
            // and insert the PARENT NODE in the list, keeping the
            // list with the lowest frequency at the head
            if (frequency <= nodes[lowEndIndex].Frequency) {
                nodes[nextFreeNodeIndex].nextIndex = lowEndIndex;
                lowEndIndex = nextFreeNodeIndex;
            } else if (frequency < nodes[highEndIndex].Frequency) {
                prevNodeIndex = lowEndIndex;
                for (nodeIndex = nodes[lowEndIndex].nextIndex; frequency > nodes[nodeIndex].Frequency; nodeIndex = nodes[nodeIndex].nextIndex) {
                    prevNodeIndex = nodeIndex;
                }
                nodes[prevNodeIndex     ].nextIndex = nextFreeNodeIndex;
                nodes[nextFreeNodeIndex].nextIndex = nodeIndex;
            } else {
                nodes[highEndIndex].nextIndex = nextFreeNodeIndex;
                highEndIndex = nextFreeNodeIndex;
            }
            nodes[nextFreeNodeIndex].Frequency = frequency;
            nodes[nextFreeNodeIndex].parentIndex = -1;
            nextFreeNodeIndex++;
        }
        
        // the two remaining nodes are the children of the root
        nodes[lowEndIndex].parentIndex = -1;
        // No root node is made: the last two nodes take codes 0 and 1 and parentIndex -1, so a
        // tree with nine leaves needs at most 8 code bits.
        nodes[lowEndIndex].Code        = 0;
        nodes[highEndIndex].parentIndex = -1;
        nodes[highEndIndex].Code        = 1;
        
        // traverse up the nodes, packing the encoding in
        // arrays that are fast
        for (band = 0, encodingIndex = 0; band < NR_OF_BANDS; band++, encodingIndex++) {
            // Each step up shifts the code left and adds the node's bit, so the leaf's bit ends up
            // highest and the bit under the root lands in bit 0, the first bit the expander reads.
            // A leaf with bit 1 under a parent with bit 0 gives code 2 (binary 10) of length 2.
            nrOfCodeBits  = 0;
            code          = 0;
            nodeIndex        = band;
            
            do {
                code = code << 1;
                code = code | nodes[nodeIndex].Code;
                
                nodeIndex = nodes[nodeIndex].parentIndex;
                nrOfCodeBits ++;
            } while (nodeIndex >= 0);
            nrOfExtraBits = NrOfExtraBits[band];
            // setup the encoding for the bytes in this band
            encodings[encodingIndex][INDEX_NR_OF_BITS  ] = (byte) nrOfCodeBits;
            encodings[encodingIndex][INDEX_BIT_PATTERN ] = (byte) code;
            encodings[encodingIndex][INDEX_NR_OF_EXTRA_BITS ] = (byte) nrOfExtraBits;
            encodings[encodingIndex][INDEX_EXTRA_BITS_MASK] = (byte) ((1 << nrOfExtraBits) - 1);
            
            // Every byte whose low nrOfCodeBits bits equal the code gets this entry. For a 2-bit
            // code of 2 that is 2, 6, 10, ..., 254, so the expander resolves any code from the
            // next 8 bits without knowing its length in advance.
            if (!reducer) {
                // now we can setup the Decoding table
                // with this encoding
                stepSize = (1 << nrOfCodeBits);
                
                // fill every 8 bit pattern that starts with this code
                for (int i = code; i < 256; i += stepSize) {
                    // pack the nr of bits and the band together in the decoder table
                    decodings[i] = (byte)((nrOfCodeBits << 4)| band);
                }
            }
        }
        
        // make the frequencies smaller
        // and adjust recalc_countdown
        for (band = 0; band < NR_OF_BANDS; band++) {
            // Halving ages old counts while the +1 keeps each at least 1; the initial counts
            // 1,1,2,4,...,128 become 1,1,2,3,5,9,17,33,65.
            coder.BandCount[band] = ((coder.BandCount[band] >>> 1) + 1) & 0xFFFF;
        }
        
        // The gap used now is the one set at the last rebuild; the next gap grows by half and is
        // capped at 500, e.g. 378 × 3 / 2 = 567 becomes 500.
        coder.RecalcCountdown = coder.NextRecalcCountdown;
        
        if (coder.NextRecalcCountdown < RECALC_COUNTDOWN_LIMIT) {
            coder.NextRecalcCountdown = (coder.NextRecalcCountdown * 3) >>> 1;
            
            if (coder.NextRecalcCountdown > RECALC_COUNTDOWN_LIMIT) {
                coder.NextRecalcCountdown = RECALC_COUNTDOWN_LIMIT;
            }
        }
    }
    
    /**
     * Resets a coder to the identity permutation, the initial band counts and the first victims,
     * then builds its first codes. V3FinishInitialization calls it for every coder in use, and
     * reducer and expander both start from this state.
     */
    private void InitCoder(CODER pCoder) {
        int i;
        int band;
        
        for (i = 0; i < 256; i++) {
            pCoder.IndexOfValue[i] = pCoder.ValueOfIndex[i] = (byte) i;
        }
        for (band = 0; band < NR_OF_BANDS; band++) {
            if (band == 0) {
                pCoder.NextVictim[band] = 0;
            } else {
                // Band b's first victim is the start of band b-1, so a value coded in band 3
                // (indices 4..7) first swaps with index 2. Bands 0 and 1 both start at index 0,
                // which makes each use move a value one band closer to index 0.
                pCoder.NextVictim[band] = (byte)StartOfBand[band - 1];
            }
            pCoder.BandCount[band] = InitialFrequency[band];
        }
        pCoder.NextRecalcCountdown = INITIAL_RECALC_COUNTDOWN;
        
        // build the initial Huffman codes
        MakeHuffmanCodes     (pCoder);
    }
    
    /**
     * Sizes the history and hash table from historyBufferPower and allocates the default coders
     * and the tree nodes. It does not run InitCoder, so coding waits for V3FinishInitialization.
     */
    private void initReducerExpander(byte historyBufferPower, int defaultNrOfCoders, boolean reducer) {
        // The hash table gets one entry per eight history positions; with power 16 that is 8192
        // entries for 65536 positions.
        int hashPower = historyBufferPower-3;
        int historyBufferLength = 1<<historyBufferPower;
        
        // we use multiple dynamic Huffman "coders" to compress commands, arguments and bitmap data

        redexData_coders = new CODER[defaultNrOfCoders];
        
        /* Setup history: */
        historyBufferLength       -= 4;
        // The net effect is +1: the buffer ends up 2^power + 1 bytes long, and the usable length
        // recorded below is five less, e.g. 65537 and 65532 for power 16.
        historyBufferLength       += 1;
        historyBufferLength       += 4;
        redexData_historyBuffer    = new byte[historyBufferLength];
        redexData_HistoryBufferLength = historyBufferLength - 5;
        // 2^power - 1, so the position stored in a hash entry fits in the low power bits.
        redexData_HistoryBufferMask   = (1 << historyBufferPower) - 1;
        
        /* Setup hash table */
        redexData_hashTable       = new int[1 << hashPower];
        // The |1 makes the shift odd: with power 16 it is 32 - 13 = 19, which stays 19, while with
        // power 15 it is 32 - 12 = 20, which becomes 21.
        redexData_HashShift       = 32 - hashPower;
        redexData_HashShift      |= 1;
        redexData_HashTableMask   = (1 << hashPower) - 1;
        
        /* StringLength = -1 for not in a match */
        redexData_StringLength    = -1;
        
        /* Start at 4, so that the three context bytes before the head are inside the buffer. */
        redexData_headPos = 4;
        
        // For power 16 this is 0x00FF0000, which in the context key is the byte two positions
        // behind the head.
        redexData_CheckMask = 0x00FFFFFF;
        redexData_CheckMask ^= redexData_HistoryBufferMask;
        
        // remember that we are making a reducer
        redexData_Reducer = reducer;
        // Remembered so that V3FinishInitialization can tell how many coders exceed the
        // allocation.
        redexData_DefaultNrOfCoders = defaultNrOfCoders;
        redexData_UseLightweightObjectParsing = false;
        
        for (int i = 0; i < redexData_Nodes.length; i++) {
            redexData_Nodes[i] = new NODE();
        }
        for (int i = 0; i < redexData_coders.length; i++) {
            redexData_coders[i] = new CODER();
        }
    }
    
    // returns true if success
    boolean V3FinishInitialization(int actualNrOfCoders, int maxVirtualWriteLength) {
        // Grows the coder array when more coders are wanted than the default, charging 860 usable
        // history bytes per extra coder. It fails without changes when that charge would reach
        // half of the usable history: with 65532 usable bytes at most 38 extra coders fit, since
        // 38 × 860 = 32680 < 32766. It then runs InitCoder on the first actualNrOfCoders coders
        // and marks the object ready; asking for fewer than allocated leaves the rest untouched.
        boolean result = false;
        
        if (actualNrOfCoders > redexData_DefaultNrOfCoders) {
            // we must increase the size of this compressor so that enough memory for every coder is available
            int nrOfExtraCoders = actualNrOfCoders - redexData_DefaultNrOfCoders;
            int extraMemory = nrOfExtraCoders * V3_MAX_CODER_SIZE;
            if (extraMemory >= (redexData_HistoryBufferLength >>> 1)) {
                // extra memory needed reaches half of the history buffer
                return result;
            }
            // decrease the historyBuffer size in compensation for the increased use of memory by coders
            redexData_HistoryBufferLength -= extraMemory;
            // Only the usable length shrinks, not the array, which moves the wrap point of both
            // sides earlier. Existing coders are kept and the new slots get fresh CODER objects;
            // InitCoder below resets all of them anyway.
            CODER[] temp = redexData_coders;
            redexData_coders = new CODER[actualNrOfCoders];
            System.arraycopy(temp, 0, redexData_coders, 0, temp.length);
            for (int i = temp.length; i < redexData_coders.length; i++) {
                redexData_coders[i] = new CODER();
            }
        }
        
        for (int i = 0; i < actualNrOfCoders; i++) {
            // initialize the dynamic huffman "coders"
            InitCoder(redexData_coders[i]);
        }
        
        redexData_ActualNrOfCoders = actualNrOfCoders;
        redexData_MaxVirtualWriteLength = maxVirtualWriteLength;
        redexData_FullyInitialized = true;
        
        return true;
    }
    
    /**
     * Low and high byte use separate coders, so each half of a handle builds its own statistics.
     */
    private void DecodeHandle() {
        ExpandByte(T_HANDLE_LOW);
        ExpandByte(T_HANDLE_HIGH);
    }
    
    /**
     * With a 24 bit depth this reads three bytes using T_COLOR_0, T_COLOR_1 and T_COLOR_2 in turn.
     */
    private void DecodeColor() {
        for (int i = 0; i < redexData_NrOfColorBytes; i++) {
            ExpandByte(ColorTypes[i]);
        }
    }
    
    /**
     * The Start and Continue methods only forward to the Do versions. Bitmaps of 1 or 4 bits per
     * pixel, JPEG bitmaps, glyphs, palettes, strips and segments all end in
     * DoContinueGeneralObject, which codes their bytes with the single T_OBJECT coder.
     */
    private void StartBitmap8BPP() {
        DoStartBitmap8BPP();
    }
    
    private void StartBitmap16BPP() {
        DoStartBitmap16BPP();
    }
    
    private void StartBitmap24BPP() {
        DoStartBitmap24BPP();
    }
    
    private void StartComplexClipRegion() {
        DoStartComplexClipRegion();
    }
    
    private void ContinueBitmapLessThan8BPP() {
        // if bitmap is only 1, 2, or 4 bits per pixel, we just treat it as any other object
        DoContinueGeneralObject();
    }
    
    private void ContinueBitmap8BPP() {
        DoContinueBitmap8BPP();
    }
    
    private void ContinueBitmap16BPP() {
        DoContinueBitmap16BPP();
    }
    
    private void ContinueBitmap24BPP() {
        DoContinueBitmap24BPP();
    }
    
    private void ContinueBitmapJPEG() {
        DoContinueGeneralObject();
    }
    
    private void ContinueGlyph() {
        DoContinueGeneralObject();
    }
    
    private void ContinueComplexClipRegion() {
        DoContinueComplexClipRegion();
    }
    
    private void ContinueRgbPalette() {
        DoContinueGeneralObject();
    }
    
    private void ContinueStrip() {
        DoContinueGeneralObject();
    }
    
    private void ContinueIndexPalette() {
        DoContinueGeneralObject();
    }
    
    private void ContinueSegment() {
        DoContinueGeneralObject();
    }
    
    private void ContinueGeneralObject() {
        DoContinueGeneralObject();
    }
    
    private void ContinueTextout() {
        DoContinueTextout();
    }
    
    private void ContinueCurrentCommand() {
        DoContinueCurrentCommand();
    }
    
    /**
     * Reads a coordinate pair whose first byte's top two bits give its total size through
     * NrOfXyBytes. A first byte of 0x85 has the bits 10, so the pair is 4 bytes and three more
     * follow with T_SIGNED_XY_EXTRA. The values are not needed; each byte only has to go through
     * the right coder.
     */
    private void DecodeIntXy() {
        int nrOfBytes = ExpandByte(T_SIGNED_XY) & 0xFF;
        int nrOfExtraBytes = NrOfXyBytes[nrOfBytes >>> 6] - 1;
        
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_SIGNED_XY_EXTRA, nrOfExtraBytes);
        }
    }
    
    /**
     * Same as DecodeIntXy with a chosen coder for the first byte; returns pCurrentLength less the
     * bytes consumed, so object parsers can track what remains of the object.
     */
    private int DoObjDecodeIntXy(byte syntaxType, int pCurrentLength) {
        int nrOfBytes = ExpandByte(syntaxType) & 0xFF;
        
        int nrOfExtraBytes = NrOfXyBytes[nrOfBytes >>> 6] - 1;
        
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_SIGNED_XY_EXTRA, nrOfExtraBytes);
        }
        pCurrentLength -= 1 + nrOfExtraBytes;
        return pCurrentLength;
    }
    
    /**
     * Unsigned counterpart of DecodeIntXy, using the T_UNSIGNED_XY coders.
     */
    private void DecodeUintXy() {
        int nrOfBytes = ExpandByte(T_UNSIGNED_XY) & 0xFF;
        
        int nrOfExtraBytes = NrOfXyBytes[nrOfBytes >>> 6] - 1;
        
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_UNSIGNED_XY_EXTRA, nrOfExtraBytes);
        }
    }
    
    /**
     * Like DecodeUintXy, but returns pCurrentLength less the 1, 2, 4 or 8 bytes consumed.
     */
    private int DoObjDecodeUintXy(int pCurrentLength) {
        int nrOfBytes = ExpandByte(T_UNSIGNED_XY) & 0xFF;
        
        int nrOfExtraBytes = NrOfXyBytes[nrOfBytes >>> 6] - 1;
        
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_UNSIGNED_XY_EXTRA, nrOfExtraBytes);
        }
        pCurrentLength -= 1 + nrOfExtraBytes;
        return pCurrentLength;
    }
    
    /**
     * Reads a little-endian base-128 number: each byte gives 7 bits and a set top bit means
     * another byte follows, coded with T_SMALL_NUMBER. Bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
     * After the fifth byte the loop stops whatever its top bit says, so at most five bytes are
     * read.
     */
    private int DecodeUint(byte syntaxType) {
        int leftShiftBits = 0;
        
        int nrOfBytes = ExpandByte(syntaxType) & 0xFF;
        int theInteger = nrOfBytes & 0x7F;
        
        while ((nrOfBytes & 0x80) != 0) {
            leftShiftBits += 7;
            nrOfBytes = ExpandByte(T_SMALL_NUMBER) & 0xFF;
            theInteger |= (nrOfBytes & 0x7F) << leftShiftBits;
            if(leftShiftBits == 28) {
                break;
            }
        }
        return theInteger;
    }
    
    /**
     * Consumes a number the way DecodeUint does but keeps only the count: the value is dropped and
     * pCurrentLength is returned less one per byte read.
     */
    private int DoObjDecodeUint(byte syntaxType, int pCurrentLength) {
        int leftShiftBits = 0;
        int nrOfBytes = ExpandByte(syntaxType) & 0xFF;
        pCurrentLength--;
        
        while ((nrOfBytes & 0x80) != 0) {
            leftShiftBits += 7;
            nrOfBytes = ExpandByte(T_SMALL_NUMBER) & 0xFF;
            pCurrentLength--;
            if(leftShiftBits == 28) {
                break;
            }
        }
        return pCurrentLength;
    }
    
    /**
     * Two bytes, low byte first, each with its own coder; the result is 0..65535.
     */
    private int DecodeUint16(byte syntaxType0, byte syntaxType1) {
        int nr0 = ExpandByte(syntaxType0) & 0xFF;
        int nr1 = ExpandByte(syntaxType1) & 0xFF;
        
        return (nr1 << 8) | nr0;
    }
    
    /**
     * Reads a count from one T_BITMAP_ENCODING_EXTRA byte; 255 escapes to a 16-bit value in two
     * T_NUMBER bytes, and 65535 there escapes to a 32-bit value in four, low bytes first. Bytes
     * 255, 0x10, 0x01 give 0x0110 = 272. The bytes consumed, 1, 3 or 7, are subtracted from
     * mutableLength.
     */
    private int DoObjDecodeBigNumber(MutableInt mutableLength) {        
        int n0, n1, n2, n3;
        int pCurrentLength = mutableLength.intValue();
        
        int n = ExpandByte(T_BITMAP_ENCODING_EXTRA) & 0xFF;
        pCurrentLength--;
        
        // 255 and 65535 are escapes only, never counts of their own.
        if (n == 255) {
            n0 = ExpandByte(T_NUMBER) & 0xFF;
            n1 = ExpandByte(T_NUMBER) & 0xFF;
            n = n0 | (n1 << 8);
            pCurrentLength -= 2;
            if (n == 65535) {
                n0 = ExpandByte(T_NUMBER) & 0xFF;
                n1 = ExpandByte(T_NUMBER) & 0xFF;
                n2 = ExpandByte(T_NUMBER) & 0xFF;
                n3 = ExpandByte(T_NUMBER) & 0xFF;
                n = n1 << 8 | n0 | n2 << 16 | n3 << 24;
                pCurrentLength -= 4;
            }
        }
        mutableLength.setIntValue(pCurrentLength);
        return n;
    }
    
    /**
     * Reads the bitmap's size pair out of the object and sets NEXT_BYTE so no pixel run from an
     * earlier bitmap is resumed; the pixels are left to DoContinueBitmap8BPP.
     */
    private void DoStartBitmap8BPP() {
        redexData_CurrentLength = DoObjDecodeUintXy(redexData_CurrentLength);
        redexData_CurrentState = NEXT_BYTE;
    }
    
    /**
     * Parses as much of an 8 bit bitmap as this call may produce. A compressed bitmap is a
     * sequence of T_BITMAP_ENCODING command bytes, each maybe followed by big numbers and a run of
     * raw pixel bytes coded with T_FIRST_BYTE_OF_PIXEL. A run cut off by the end of the call is
     * stored in CurrentSubLength and resumed at the start of the next call.
     */
    private void DoContinueBitmap8BPP() {
        int wrc = 0;
        int localCurrentLength;
        int byteCount = 0;
        int length;
        MutableInt mutableLocalLength = new MutableInt(0);
        
        // A call may hold only part of the object: localCurrentLength is this call's share and
        // CurrentLength keeps the rest. With 1000 object bytes left and 300 bytes to make, 300 are
        // parsed now and 700 remain for later calls.
        localCurrentLength = Math.min(redexData_CurrentLength,
                redexData_NrOfExpanderBytesRemaining);
        redexData_CurrentLength -= localCurrentLength;
        
        if (redexData_CurrentLength <= 0) {
            // the whole command is decoded, so the currentCommand is done!
            redexData_CurrentCommand = 0;
        }
        // A zero share is normal once the object has ended; a negative one means earlier parsing
        // took more bytes than the object had, which sets error 11.
        if (localCurrentLength <= 0) {
            if (localCurrentLength != 0) {
                redexData_ThinwireParserErrorCode = (byte)11;
            }
            return;
        }
        
        // Plain pixels carry no command bytes, so the whole share is pixel bytes.
        if (redexData_CurrentCodecID == BMP_CODEC_NULL) {
            // Straight copying of input to output
            ExpandBytes(T_FIRST_BYTE_OF_PIXEL, localCurrentLength);
            return;
        }
        
        boolean continueWithoutLoadingNewCommand = false;
        
        // continue the raw pixels left over from the previous call
        if (redexData_CurrentState == NEXT_STRING_BYTE) {
            // Resuming skips the command byte, because the run's command was already read in the
            // previous call.
            byteCount = redexData_CurrentSubLength;
            continueWithoutLoadingNewCommand = true;
        }
        
        while (true) {
            if (!continueWithoutLoadingNewCommand) {
                // get next command
                wrc = ExpandByte(T_BITMAP_ENCODING) & 0xFF;
                localCurrentLength--;
                
                // extract new command and amount of data
                length = LengthDecodeTable[wrc & 0x3f];
                // The table entry's low byte goes to byteCount and its high byte to length; 0xFF
                // in either asks for a big number, and the high part's number is read before the
                // low part's. Afterwards only length matters: it becomes the raw byte count when
                // bit 0x40 of the command is set, and otherwise no raw bytes follow this command.
                byteCount = (length & 0xFF);
                length >>>= 8;
                
                if((byteCount | length) == 0xFF) {
                    mutableLocalLength.setIntValue(localCurrentLength);
                    if(length == 0xFF) {
                        length = DoObjDecodeBigNumber(mutableLocalLength);
                    }
                    if(byteCount == 0xFF) {
                        byteCount = DoObjDecodeBigNumber(mutableLocalLength);
                    }
                    localCurrentLength = mutableLocalLength.intValue();
                }
                
                redexData_EncodingNr++;
                
                if ((wrc & 0x40) != 0) {
                    byteCount = length;
                } else {
                    byteCount = 0;
                }
            }
            continueWithoutLoadingNewCommand = false;
            // only do a section if length of data is greater than zero
            if (byteCount > 0) {
                // A run that reaches or passes the end of the share is cut: the part that fits is
                // expanded now and the rest is saved with state NEXT_STRING_BYTE. A run that ends
                // exactly at the share's end leaves nothing pending and sets NEXT_BYTE.
                if (byteCount >= localCurrentLength) {
                    // Write what remains, then see how much we have
                    // left to write next time:
                    if (localCurrentLength > 0) {
                        ExpandBytes(T_FIRST_BYTE_OF_PIXEL, localCurrentLength);
                        byteCount -= localCurrentLength;
                        localCurrentLength = 0;
                    }
                    if (byteCount > 0) {
                        redexData_CurrentSubLength = byteCount;
                        redexData_CurrentState = NEXT_STRING_BYTE;
                    } else {
                        redexData_CurrentState = NEXT_BYTE;
                    }
                    break;
                } else {
                    ExpandBytes(T_FIRST_BYTE_OF_PIXEL, byteCount);
                    localCurrentLength -= byteCount;
                }
            }
            // The share can also end after a command with no raw run, so a command byte may be the
            // last byte of a call.
            if (localCurrentLength <= 0) {
                redexData_CurrentState = NEXT_BYTE;
                break;
            }
        }
        
        // Big numbers read past the end of the share leave it negative, which sets error 11.
        if (localCurrentLength != 0) {
            redexData_ThinwireParserErrorCode = (byte)11;
        }
    }
    
    /**
     * Besides the size pair, resets the photographic weighting so every bitmap starts from
     * TW2_INITIAL_PHOTOGRAPHIC_WEIGHTING.
     */
    private void DoStartBitmap16BPP() {
        redexData_CurrentLength = DoObjDecodeUintXy(redexData_CurrentLength);
        redexData_CurrentState = NEXT_BYTE;
        //reset photographic weighting of Huffman codes
        redexData_CurrentPhotographicWeighting = TW2_INITIAL_PHOTOGRAPHIC_WEIGHTING;
    }
    
    /**
     * Works like DoContinueBitmap8BPP, but byteCount counts pixels: a pixel is one byte when its
     * first byte has bit 7 clear and two bytes (the second with T_BUCKET_1) when it is set. The
     * weighting carries across calls in redexData_CurrentPhotographicWeighting, and the labeled
     * block 'pixels' is left early when a run is cut off. Error 12 marks a share that did not end
     * at zero, such as a two-byte pixel straddling the end.
     */
    private void DoContinueBitmap16BPP() {
        int wrc = 0;
        int localCurrentLength;
        int byteCount = 0;
        
        MutableInt mutableLocalLength = new MutableInt(0);
        
        // photographicWeighting keeps adding up; photographicWeightingToTest is its value when the
        // current run started and picks the branch for the whole run, so the branch changes only
        // between runs.
        int photographicWeighting = redexData_CurrentPhotographicWeighting;
        int photographicWeightingToTest = redexData_CurrentPhotographicWeighting;
        int length;
        
        localCurrentLength = Math.min(redexData_CurrentLength,
                redexData_NrOfExpanderBytesRemaining);
        redexData_CurrentLength -= localCurrentLength;
        
        if (redexData_CurrentLength <= 0) {
            // the whole command is decoded, so the currentCommand is done!
            redexData_CurrentCommand = 0;
        }
        
        pixels:
        if (localCurrentLength > 0) {
            // Plain 15 bit pixels are two bytes each; an odd byte left over stays in the share and
            // sets error 12.
            if (redexData_CurrentCodecID == BMP_CODEC_NULL) {
                // Straight copying of input to output
                while (localCurrentLength >= 2) {
                    ExpandByte(T_FIRST_BYTE_OF_PIXEL);
                    ExpandByte(T_BUCKET_1);
                    localCurrentLength -= 2;
                }
            } else {
                boolean continueWithoutLoadingNewCommand = false;
                
                // continue the raw pixels left over from the previous call
                if (redexData_CurrentState == NEXT_STRING_BYTE) {
                    // A resumed run uses the same branch as before its cut; only the sign is
                    // stored, since only the sign is tested.
                    photographicWeightingToTest = redexData_PhotographicWeightingCarriedOver;
                    byteCount = redexData_CurrentSubLength;
                    continueWithoutLoadingNewCommand = true;
                }
                
                do {
                    if (!continueWithoutLoadingNewCommand) {
                        // get next command
                        wrc = ExpandByte(T_BITMAP_ENCODING) & 0xFF;
                        localCurrentLength--;
                        
                        // extract new command and amount of data
                        length = LengthDecodeTable[wrc & 0x3f];
                        byteCount = (length & 0xFF);
                        length >>>= 8;
                        
                        if((byteCount | length) == 0xFF) {
                            mutableLocalLength.setIntValue(localCurrentLength);
                            if(length == 0xFF) {
                                length = DoObjDecodeBigNumber(mutableLocalLength);
                            }
                            if(byteCount == 0xFF) {
                                byteCount = DoObjDecodeBigNumber(mutableLocalLength);
                            }
                            localCurrentLength = mutableLocalLength.intValue();
                        }
                        
                        redexData_EncodingNr++;
                        
                        if ((wrc & 0x40) != 0) {
                            byteCount = length;
                        } else {
                            byteCount = 0;
                        }
                    }
                    continueWithoutLoadingNewCommand = false;
                    // only do a section if length of data is greater than zero
                    if (byteCount > 0) {
                        // With a positive weighting one-byte pixels add 1 and two-byte pixels
                        // subtract 1; with zero or less the signs swap. Starting at -10, five
                        // two-byte pixels and then one one-byte pixel give -10 + 5 - 1 = -6, still
                        // the second branch.
                        if (photographicWeightingToTest > 0) {
                            // The loop stops at the end of the run or of the share; a two-byte
                            // pixel started with one byte left drives the share to -1.
                            while (byteCount > 0 && localCurrentLength > 0) {
                                wrc = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 0xFF;
                                byteCount--;
                                if ((wrc & 0x80) == 0) {
                                    // single byte pixel
                                    photographicWeighting++;
                                    localCurrentLength--;
                                } else {
                                    // pixel with a second byte
                                    ExpandByte(T_BUCKET_1);
                                    photographicWeighting--;
                                    localCurrentLength -= 2;
                                }
                            }
                            
                            // Run cut off by the share: save the pixels still owed and the branch
                            // sign, then leave the whole parse through the label.
                            if (byteCount > 0) {
                                redexData_PhotographicWeightingCarriedOver = 1;
                                redexData_CurrentSubLength = byteCount;
                                redexData_CurrentState = NEXT_STRING_BYTE;
                                break pixels;
                            }
                        } else {
                            while (byteCount > 0 && localCurrentLength > 0) {
                                wrc = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 0xFF;
                                byteCount--;
                                if ((wrc & 0x80) == 0) {
                                    // single byte pixel
                                    photographicWeighting--;
                                    localCurrentLength--;
                                } else {
                                    // pixel with a second byte
                                    ExpandByte(T_BUCKET_1);
                                    photographicWeighting++;
                                    localCurrentLength -= 2;
                                }
                            }
                            if (byteCount > 0) {
                                redexData_PhotographicWeightingCarriedOver = -1;
                                redexData_CurrentSubLength = byteCount;
                                redexData_CurrentState = NEXT_STRING_BYTE;
                                break pixels;
                            }
                        }
                    }
                    // The next run picks its branch from the weighting reached so far.
                    photographicWeightingToTest = photographicWeighting;
                } while (localCurrentLength > 0);
                
                redexData_CurrentState = NEXT_BYTE;
            }
            
        }
        // Stored even after an early exit, so the next call goes on with the summed weighting
        // while the carried sign still picks the branch of the cut run.
        redexData_CurrentPhotographicWeighting = photographicWeighting;
        
        if (localCurrentLength != 0) {
            redexData_ThinwireParserErrorCode = (byte)12;
        }
    }
    
    /**
     * Same start as for 15 bit pixels: size pair, fresh resume state and the initial weighting.
     */
    private void DoStartBitmap24BPP() {
        redexData_CurrentLength = DoObjDecodeUintXy(redexData_CurrentLength);
        redexData_CurrentState = NEXT_BYTE;
        // reset photographic weighting of Huffman codes
        redexData_CurrentPhotographicWeighting = TW2_INITIAL_PHOTOGRAPHIC_WEIGHTING;
    }
    
    /**
     * Same scheme as DoContinueBitmap16BPP for 24 bit pixels, where the top bits of the first byte
     * give the pixel size; error 13 marks a share that did not end at zero. Plain pixels are three
     * bytes each: first byte, then T_BUCKET_1 and T_BUCKET_2.
     */
    private void DoContinueBitmap24BPP() {
        int wrc = 0;
        int localCurrentLength;
        int byteCount = 0;
        
        MutableInt mutableLocalLength = new MutableInt(0);
        
        int photographicWeighting = redexData_CurrentPhotographicWeighting;
        int photographicWeightingToTest = redexData_CurrentPhotographicWeighting;
        int length;
        
        localCurrentLength = Math.min(redexData_CurrentLength,
                redexData_NrOfExpanderBytesRemaining);
        redexData_CurrentLength -= localCurrentLength;
        
        if (redexData_CurrentLength <= 0) {
            // the whole command is decoded, so the currentCommand is done!
            redexData_CurrentCommand = 0;
        }
        
        pixels:
        if (localCurrentLength > 0) {
            if (redexData_CurrentCodecID == BMP_CODEC_NULL) {
                // Straight copying of input to output
                while (localCurrentLength >= 3) {
                    ExpandByte(T_FIRST_BYTE_OF_PIXEL);
                    ExpandByte(T_BUCKET_1);
                    ExpandByte(T_BUCKET_2);
                    localCurrentLength -= 3;
                }
            } else {
                boolean continueWithoutLoadingNewData = false;
                // continue the raw pixels left over from the previous call
                if (redexData_CurrentState == NEXT_STRING_BYTE) {
                    photographicWeightingToTest = redexData_PhotographicWeightingCarriedOver;
                    byteCount = redexData_CurrentSubLength;
                    continueWithoutLoadingNewData = true;
                }
                do {
                    if (!continueWithoutLoadingNewData) {
                        wrc = ExpandByte(T_BITMAP_ENCODING) & 0xFF;
                        localCurrentLength--;
                        length = LengthDecodeTable[wrc & 0x3f];
                        byteCount = (length & 0xFF);
                        length >>>= 8;
                        if((byteCount | length) == 0xFF) {
                            mutableLocalLength.setIntValue(localCurrentLength);
                            if(length == 0xFF) {
                                length = DoObjDecodeBigNumber(mutableLocalLength);
                            }
                            if(byteCount == 0xFF) {
                                byteCount = DoObjDecodeBigNumber(mutableLocalLength);
                            }
                            localCurrentLength = mutableLocalLength.intValue();
                        }
                        redexData_EncodingNr++;
                        if ((wrc & 0x40) != 0) {
                            byteCount = length;
                        } else {
                            byteCount = 0;
                        }
                    }
                    continueWithoutLoadingNewData = false;
                    // only do a section if length of data is greater than zero
                    if (byteCount > 0) {
                        // With a positive weighting the first byte's top bits choose among four
                        // sizes: 0xxxxxxx two bytes (+1), 10xxxxxx one byte (+2), 110xxxxx three
                        // bytes (-1), 111xxxxx four bytes (-2). A first byte of 0xC5 is 110 00101,
                        // a three-byte pixel.
                        if (photographicWeightingToTest > 0) {
                            while (byteCount > 0 && localCurrentLength > 0) {
                                wrc = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 0xFF;
                                byteCount--;
                                
                                if ((wrc & 0x80) == 0) {
                                    // two byte pixel
                                    ExpandByte(T_BUCKET_1);
                                    photographicWeighting++;
                                    localCurrentLength -= 2;
                                } else if ((wrc & 0x40) == 0) {
                                    // single byte pixel
                                    photographicWeighting += 2;
                                    localCurrentLength--;
                                } else if ((wrc & 0x20) == 0) {
                                    // three byte pixel
                                    ExpandByte(T_BUCKET_1);
                                    ExpandByte(T_BUCKET_2);
                                    photographicWeighting--;
                                    localCurrentLength -= 3;
                                } else {
                                    // four byte pixel
                                    ExpandByte(T_BUCKET_0);
                                    ExpandByte(T_BUCKET_1);
                                    ExpandByte(T_BUCKET_2);
                                    photographicWeighting -= 2;
                                    localCurrentLength -= 4;
                                }
                            }
                            if (byteCount > 0) {
                                redexData_PhotographicWeightingCarriedOver = 1;
                                redexData_CurrentSubLength = byteCount;
                                redexData_CurrentState = NEXT_STRING_BYTE;
                                break pixels;
                            }
                        } else {
                            // With zero or less only two sizes exist: bit 7 clear is a one-byte
                            // pixel (-1) and bit 7 set a four-byte pixel (+1). The same first byte
                            // can therefore mean a different pixel size in each branch, which is
                            // why the expander must track the weighting exactly.
                            while (byteCount > 0 && localCurrentLength > 0) {
                                wrc = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 0xFF;
                                byteCount--;
                                
                                if ((wrc & 0x80) == 0) {
                                    // single byte pixel
                                    photographicWeighting--;
                                    localCurrentLength--;
                                } else {
                                    // four byte pixel
                                    ExpandByte(T_BUCKET_0);
                                    ExpandByte(T_BUCKET_1);
                                    ExpandByte(T_BUCKET_2);
                                    photographicWeighting++;
                                    localCurrentLength -= 4;
                                }
                            }
                            
                            if (byteCount > 0) {
                                redexData_PhotographicWeightingCarriedOver = -1;
                                redexData_CurrentSubLength = byteCount;
                                redexData_CurrentState = NEXT_STRING_BYTE;
                                break pixels;
                            }
                        }
                    }
                    photographicWeightingToTest = photographicWeighting;
                } while (localCurrentLength > 0);
                redexData_CurrentState = NEXT_BYTE;
            }
        }
        redexData_CurrentPhotographicWeighting = photographicWeighting;
        
        if (localCurrentLength != 0) {
            redexData_ThinwireParserErrorCode = (byte)13;
        }
    }
    
    /**
     * Consumes the region's leading coordinate pair and a number, taking their bytes off
     * CurrentLength; the rectangles follow in DoContinueComplexClipRegion.
     */
    private void DoStartComplexClipRegion() {
        redexData_CurrentLength = DoObjDecodeUintXy(redexData_CurrentLength);
        redexData_CurrentLength = DoObjDecodeUint(T_NUMBER, redexData_CurrentLength);
    }
    
    /**
     * Parses whole rectangles, each an IntXy pair whose first byte uses T_START_CLIP_RECTANGLE
     * followed by a UintXy pair, until the share is used up. A rectangle is never split between
     * calls, so one that crosses the end of the share drives it negative and sets error 14.
     */
    private void DoContinueComplexClipRegion() {
        int localCurrentLength = Math.min(redexData_CurrentLength,
                redexData_NrOfExpanderBytesRemaining);
        redexData_CurrentLength -= localCurrentLength;
        
        if (redexData_CurrentLength <= 0) {
            // the whole command is decoded, so the currentCommand is done!
            redexData_CurrentCommand = 0;
        }
        
        while (localCurrentLength > 0) {
            localCurrentLength = DoObjDecodeIntXy(T_START_CLIP_RECTANGLE, localCurrentLength);
            localCurrentLength = DoObjDecodeUintXy(localCurrentLength);
        }
        
        if (localCurrentLength != 0) {
            redexData_ThinwireParserErrorCode = (byte)14;
        }
    }
    
    /**
     * Reads two-byte glyph handles while at least two bytes of the share remain. With a share of
     * 7, three handles are read and error 15 is set for the odd byte, which is left unread.
     */
    private void DoContinueTextout() {
        int localCurrentLength = Math.min(redexData_CurrentLength,
                redexData_NrOfExpanderBytesRemaining);
        redexData_CurrentLength -= localCurrentLength;
        
        if (redexData_CurrentLength <= 0) {
            // the whole command is decoded, so the currentCommand is done!
            redexData_CurrentCommand = 0;
        }
        
        while (localCurrentLength >= 2) {
            localCurrentLength -= 2;
            ExpandByte(T_GLYPH_HANDLE_LOW);
            ExpandByte(T_HANDLE_HIGH);
        }
        
        if (localCurrentLength != 0) {
            redexData_ThinwireParserErrorCode = (byte)15;
        }
    }
    
    /**
     * Expands this call's share of the object in one block with the T_OBJECT coder; a negative
     * share, left by earlier parsing that overshot, sets error 16.
     */
    private void DoContinueGeneralObject() {
        int localCurrentLength = Math.min(redexData_CurrentLength,
                redexData_NrOfExpanderBytesRemaining);
        redexData_CurrentLength -= localCurrentLength;
        
        if (redexData_CurrentLength <= 0) {
            // the whole command is decoded, so the currentCommand is done!
            redexData_CurrentCommand = 0;
        }
        
        if (localCurrentLength > 0) {
            ExpandBytes(T_OBJECT, localCurrentLength);
        } else if (localCurrentLength < 0) {
            redexData_ThinwireParserErrorCode = (byte)16;
        }
    }
    
    /**
     * Routes the command left unfinished by the last call, or just started, to its parser by
     * command, then by object type and bitmap type. The extend commands reuse the types stored by
     * the latest new-object command.
     */
    private void DoContinueCurrentCommand() {
        switch (redexData_CurrentCommand) {
            case CMD_TW2_TEXTOUT:
                ContinueTextout();
                break;                
            case CMD_TW2_CACHE_WRITE_DISK_OBJECTS:
            case CMD_TW2_CACHE_PURGE_MEMORY_CACHE:
                ContinueGeneralObject();
                break;
            case CMD_TW2_CACHE_NEW_OBJECT:
            case CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE:
            case CMD_TW2_CACHE_EXTEND_OBJECT:
            case CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE:
                if (redexData_UseLightweightObjectParsing) {
                    ContinueGeneralObject();
                    return;
                }
                // Bitmaps of 1 and 4 bits per pixel and JPEG 24 bit bitmaps go to the general
                // object parser; CurrentCodecID came from the high nibble of the bitmap control
                // byte.
                if (redexData_CurrentObjectType == TW2_CACHE_OBJ_ID_BITMAP) {
                    switch (redexData_CurrentBitmapType) {
                        case TW2_1BPP:
                            // 1 bit per pixel bitmaps are treated as a general object
                            ContinueBitmapLessThan8BPP();
                            break;
                        case TW2_4BPP:
                            // 4 bit per pixel bitmaps are treated as a general object
                            ContinueBitmapLessThan8BPP();
                            break;
                        case TW2_8BPP:
                            ContinueBitmap8BPP();
                            break;
                        case TW2_15BPP:
                            ContinueBitmap16BPP();
                            break;
                        case TW2_24BPP:
                            // a JPEG bitmap is treated as a general object
                            if (redexData_CurrentCodecID == BMP_CODEC_ID_JPEG_LOSSY) {
                                ContinueBitmapJPEG();
                            } else {
                                ContinueBitmap24BPP();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (redexData_CurrentObjectType) {
                        case TW2_CACHE_OBJ_ID_1BPP_GLYPH:
                            ContinueGlyph();
                            break;
                        case TW2_CACHE_OBJ_ID_RGB_PALETTE:
                            ContinueRgbPalette();
                            break;
                        case TW2_CACHE_OBJ_ID_INDEX_PALETTE:
                            ContinueIndexPalette();
                            break;
                        case TW2_CACHE_OBJ_ID_COMPLEX_RECT_REGION:
                            ContinueComplexClipRegion();
                            break;
                        case TW2_CACHE_OBJ_ID_STRIP:
                            ContinueStrip();
                            break;
                        case TW2_CACHE_OBJ_ID_SEGMENT:
                            ContinueSegment();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Splits a ROP3 code into its two nibbles and looks each up in SpecialRopCode; the result is
     * false only when both nibbles map to 1. ExpandThinwireData reads the source fields of a
     * BITBLT command only when this is true.
     */
    private static boolean IsSourceROP(int rop) {
        int h = (rop >>> 4) & 0xF;
        int l = rop & 0xF;
        
        return ((SpecialRopCode[h] & SpecialRopCode[l]) ^ 1) != 0;
    }
    
    /* 
     * Parses the thinwire commands in the data being expanded, so that every byte is
     * decoded with the coder for its syntax type. A command that could not be completed
     * in the previous call is continued first.
     */
    private void ExpandThinwireData() {
        // Unfinished work comes first, because this call's bytes carry on that command's data.
        if (redexData_CurrentCommand > 0) {
            ContinueCurrentCommand();
        }
        // Each case reads its command's fields in order, choosing the syntax type for every byte.
        // 'continue' moves to the next command, 'break' falls to the coordinate pairs after the
        // switch shared by the solid fill commands, and 'break outer_loop' ends the parse.
        outer_loop:
            while (redexData_NrOfExpanderBytesRemaining > 0) {
            // get the next command
            int command = ExpandByte(T_COMMAND) & 0xFF;
            
            switch (command) {
                case CMD_TW2_INIT: {
                    // Only the version and the color depth are kept. Version 3 or higher adds two
                    // 16-bit values, the first being the byte count of a list that follows. The
                    // depth sets the size of every later color: 3 bytes for TW2_24BPP, 2 for
                    // TW2_15BPP, otherwise 1.
                    int tw2Version = ExpandByte(T_CONTROL) & 0xFF;
                    ExpandBytes(T_NUMBER, 4);
                    int colorDepth = ExpandByte(T_CONTROL) & 0xFF;
                    DecodeUintXy();
                    DecodeUint(T_SMALL_NUMBER);
                    DecodeUint(T_SMALL_NUMBER);
                    DecodeUint(T_NUMBER);
                    DecodeUint(T_NUMBER);
                    DecodeUint(T_NUMBER);
                    if (tw2Version >= 3) {
                        int capsListLength = DecodeUint16(T_NUMBER, T_NUMBER);
                        DecodeUint16(T_NUMBER, T_NUMBER);
                        if (capsListLength > 0) {
                            ExpandBytes(T_NUMBER, capsListLength);
                        }
                    }
                    if (colorDepth == TW2_24BPP) {
                        redexData_NrOfColorBytes = 3;
                    } else if (colorDepth == TW2_15BPP) {
                        redexData_NrOfColorBytes = 2;
                    } else {
                        redexData_NrOfColorBytes = 1;
                    }
                    continue;
                }
                case CMD_TW2_SET_MOUSE_POINTER: {
                    // When bit 0 of the flags is clear, a second control byte follows and then one
                    // or two handles, two when its own bit 0 is set; one more handle always
                    // follows.
                    int flags = ExpandByte(T_CONTROL) & 0xFF;
                    DecodeUintXy();
                    if ((flags & 1) == 0) {
                        int colorFlags = ExpandByte(T_CONTROL) & 0xFF;
                        if ((colorFlags & 1) != 0) {
                            DecodeHandle();
                        }
                        DecodeHandle();
                    }
                    DecodeHandle();
                    continue;
                }
                // These break out of the switch to read the rectangle after it.
                case CMD_TW2_SOLID_FILL:
                case CMD_TW2_SOLID_FILL_NO_CLIPPING:
                    break;
                case CMD_TW2_HIDE_MOUSE_POINTER:
                case CMD_TW2_NULL_CLIP_REGION:
                case CMD_TW2_CHANGE_TEXT_MODE:
                case CMD_TW2_RESTORE_MOUSE_POINTER:
                    continue;
                case CMD_TW2_SIMPLE_CLIP_REGION:
                    DecodeIntXy();
                    DecodeUintXy();
                    continue;
                case CMD_TW2_COMPLEX_CLIP_REGION:
                    DecodeIntXy();
                    DecodeHandle();
                    continue;
                // The new color comes first, then the same rectangle as a plain fill.
                case CMD_TW2_SOLID_FILL_NEW_COLOR:
                case CMD_TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING:
                    DecodeColor();
                    break;
                case CMD_TW2_NEW_SOLID_BRUSH:
                case CMD_TW2_CHANGE_TEXT_COLOR:
                case CMD_TW2_CHANGE_TEXT_BACKGROUND_COLOR:
                    DecodeColor();
                    continue;
                case CMD_TW2_NEW_PATTERN_BRUSH: {
                    int patternBrushControlField = ExpandByte(T_CONTROL) & 0xFF;

                    if ((patternBrushControlField & PATTERN_BRUSH_CONTROL_bHAS_PALETTE) != 0) {
                        DecodeHandle();
                    }
                    DecodeHandle();
                    if ((patternBrushControlField & PATTERN_BRUSH_CONTROL_bOFFSET) != 0) {
                        DecodeUintXy();
                    }
                    continue;
                }
                case CMD_TW2_CHANGE_PALETTE:
                    ExpandByte(T_NUMBER);
                    DecodeHandle();
                    continue;
                case CMD_TW2_TEXTOUT: {
                    DecodeIntXy();
                    DecodeUintXy();
                    // The glyph count byte holds count - 1, so 0 means one glyph. The handles are
                    // two bytes each and are parsed by ContinueTextout, which may leave part of
                    // them to later calls.
                    int nrOfGlyphs = (ExpandByte(T_SMALL_NUMBER) & 0xFF) + 1;
                    DecodeIntXy();
                    int length = nrOfGlyphs * 2;    // 2 bytes per glyph handle
                    
                    redexData_CurrentCommand = CMD_TW2_TEXTOUT;
                    redexData_CurrentLength = length;
                    ContinueTextout();
                    continue;
                }
                case CMD_TW2_DRAW_PATH: {
                    // The control byte decides which optional fields follow: a color when bit 4 is
                    // set, a mix byte when bit 3 is set, then a start point, and then either
                    // inline path data (bit 7 set) or a cached path handle.
                    int pathControlField = ExpandByte(T_CONTROL) & 0xFF;
                    
                    if ((pathControlField & PATH_CONTROL_COLORCHANGE) != 0) {
                        DecodeColor();
                    }
                    if ((pathControlField & PATH_CONTROL_MIXCHANGE) != 0) {
                        ExpandByte(T_NUMBER);
                    }
                    DecodeIntXy();
                    
                    if ((pathControlField & PATH_CONTROL_NOT_CACHED) != 0) {
                        switch (pathControlField & PATH_CONTROL_TYPE) {
                            case PATH_TYPE_STRIPS: {
                                // Counts are stored minus one. Each strip has one leading byte, a
                                // point count and one direction byte per point; a direction whose
                                // low six bits are zero is followed by a number.
                                int numOfStrips = (ExpandByte(T_NUMBER) & 0xFF) + 1;
                                
                                while (numOfStrips-- > 0) {
                                    ExpandByte(T_NUMBER);
                                    /* Copy the points in the strip: */
                                    int numOfPoints = (ExpandByte(T_NUMBER) & 0xFF) + 1;
                                    while (numOfPoints-- > 0) {
                                        byte direction = ExpandByte(T_NUMBER);
                                        if ((direction & 0x03F) == 0) {
                                            DecodeUint(T_NUMBER);
                                        }
                                    }
                                }
                                break;
                            }
                            case PATH_TYPE_SEGMENTS: {
                                /* Copy the segments: */
                                int numOfSegs = (DecodeUint16(T_NUMBER, T_SMALL_NUMBER)) + 1;
                                
                                // The segment count is a 16-bit value minus one, and each segment
                                // is two IntXy pairs.
                                for (int i = 0; i < numOfSegs; i++) {
                                    DecodeIntXy();
                                    DecodeIntXy();
                                }
                                break;
                            }
                            // Other path types read nothing more, neither data nor handle.
                            default:
                                continue;
                        }
                    } else {
                        DecodeHandle();
                    }
                    continue;
                }
                case CMD_TW2_CACHE_NEW_OBJECT:                              /* 0xa6 */
                case CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE:                   /* 0xa7 */
                case CMD_TW2_CACHE_EXTEND_OBJECT:                           /* 0xa8 */
                case CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE: {              /* 0xa9 */
                    /* Remember the command and its length, so that ContinueCurrentCommand
                     * can go on with the object in a later call.
                     */
                    int objLength = DecodeUint(T_NUMBER);
                    
                    // The length counts the object's bytes after the length itself. The type and
                    // control bytes read below are taken off it, so CurrentLength ends up counting
                    // only what the Continue methods parse.
                    redexData_CurrentLength = objLength;
                    redexData_CurrentCommand = command;
                    if (redexData_UseLightweightObjectParsing) {
                        ContinueGeneralObject();
                        continue;
                    }
                    // only the NEW_OBJECT commands start with the object header
                    boolean newObject = ((command - CMD_TW2_CACHE_NEW_OBJECT) & 2) == 0;
                    
                    // ((command - 0xa6) & 2) == 0 holds for 0xa6 and 0xa7 only (differences 0 and
                    // 1), so the two extend commands skip the header and continue with the object
                    // and bitmap types already stored.
                    if (newObject) {
                        int objectType = ExpandByte(T_CONTROL) & 0xFF;
                        --objLength;
                        redexData_CurrentObjectType = (byte)objectType;
                        /* Reset completed length remainder: */
                        redexData_CurrentSubLength = 0;
                        redexData_CurrentLength = objLength;
                        if (objectType == TW2_CACHE_OBJ_ID_BITMAP) {
                            int controlField = (ExpandByte(T_CONTROL) & 0xFF);
                            --objLength;
                            // The bitmap control byte holds the codec in its high nibble and the
                            // bitmap type in its low nibble; 0x35 means codec 3
                            // (BMP_CODEC_ID_JPEG_LOSSY) with TW2_24BPP, which skips
                            // StartBitmap24BPP.
                            byte codecID = (byte)(controlField >>> 4);
                            controlField &= 0xF;
                            redexData_CurrentBitmapType = (byte)controlField;
                            redexData_CurrentCodecID = codecID;
                            redexData_CurrentLength = objLength;
                            switch ((byte) controlField)
                            {
                                case TW2_1BPP:
                                    break;
                                case TW2_4BPP:
                                    break;
                                case TW2_8BPP:
                                    StartBitmap8BPP();
                                    break;
                                case TW2_15BPP:
                                    StartBitmap16BPP();
                                    break;
                                case TW2_24BPP:
                                    // a JPEG bitmap is treated as a general object
                                    if (codecID != BMP_CODEC_ID_JPEG_LOSSY) {
                                        StartBitmap24BPP();
                                    }
                                    break;
                                default:
                                    // An unknown bitmap type, or an unknown object type (error 3
                                    // below), ends the whole parse through return, not just this
                                    // command.
                                    redexData_ThinwireParserErrorCode = (byte)2;
                                    return;
                            }
                        } else {
                            switch ((byte) objectType)
                            {
                                case TW2_CACHE_OBJ_ID_RGB_PALETTE:
                                    break;
                                case TW2_CACHE_OBJ_ID_INDEX_PALETTE:
                                    break;
                                case TW2_CACHE_OBJ_ID_1BPP_GLYPH:
                                    break;
                                case TW2_CACHE_OBJ_ID_STRIP:
                                    break;
                                case TW2_CACHE_OBJ_ID_SEGMENT:
                                    break;
                                case TW2_CACHE_OBJ_ID_COMPLEX_RECT_REGION:
                                    StartComplexClipRegion();
                                    break;
                                default:
                                    redexData_ThinwireParserErrorCode = (byte)3;
                                    return;
                            }
                        }
                    }
                    // Parses as much of the object as this call allows; what remains is picked up
                    // by the next call's ContinueCurrentCommand.
                    ContinueCurrentCommand();
                    continue;
                }
                case CMD_TW2_CACHE_WRITE_DISK_OBJECTS: {
                    // The count byte times 10 gives the bytes that follow.
                    int objectLength = (ExpandByte(T_SMALL_NUMBER) & 0xFF) * 10;
                    redexData_CurrentCommand = CMD_TW2_CACHE_WRITE_DISK_OBJECTS;
                    redexData_CurrentLength = objectLength;
                    ContinueGeneralObject();
                    continue;
                }
                case CMD_TW2_CACHE_READ_DISK_OBJECT:
                    DecodeUint(T_NUMBER);
                    ExpandBytes(T_NUMBER, 8);
                    continue;
                case CMD_TW2_CACHE_PURGE_MEMORY_CACHE: {
                    // A bit count rounded up to bytes: a value of 20 gives (20 + 7) / 8 = 3 bytes.
                    int objectLength = (DecodeUint(T_NUMBER) + 7) / 8;
                    redexData_CurrentCommand = CMD_TW2_CACHE_PURGE_MEMORY_CACHE;
                    redexData_CurrentLength = objectLength;
                    ContinueGeneralObject();
                    continue;
                }
                case CMD_TW2_START_STOPWATCH:
                    DecodeUint16(T_NUMBER, T_SMALL_NUMBER);
                    continue;
                case CMD_TW2_STOP_STOPWATCH:
                    DecodeUint16(T_NUMBER, T_SMALL_NUMBER);
                    continue;
                case CMD_TW2_CACHE_RECOVERY_MARKER: {
                    ExpandBytes(T_NUMBER, 20);
                    continue;
                }
                case CMD_TW2_SAVE_SCREEN_BITS:
                    ExpandByte(T_SMALL_NUMBER);
                    DecodeIntXy();
                    DecodeUintXy();
                    continue;
                case CMD_TW2_RESTRORE_AND_FREE_SCREEN_BITS:
                case CMD_TW2_FREE_SCREEN_BITS:
                    ExpandByte(T_SMALL_NUMBER);
                    continue;
                case CMD_TW2_CREATE_SURFACE:
                    DecodeUint(T_NUMBER);
                    DecodeUintXy();
                    continue;
                case CMD_TW2_DELETE_SURFACE:
                case CMD_TW2_CHANGE_SURFACE:
                    DecodeUint(T_NUMBER);
                    continue;
                case CMD_TW2_BITBLT_SPEEDBROWSE:
                    ExpandBytes(T_NUMBER, 4);
                    DecodeIntXy();
                    DecodeIntXy();
                    DecodeUintXy();
                    continue;
                case CMD_TW2_CREATE_SPEEDBROWSE_IMAGE: {
                    ExpandBytes(T_NUMBER, 4);
                    ExpandByte(T_CONTROL);
                    ExpandBytes(T_NUMBER, 4);
                    ExpandByte(T_CONTROL);
                    continue;
                }
                case CMD_TW2_DELETE_SPEEDBROWSE_IMAGE: {
                    ExpandBytes(T_NUMBER, 4);
                    continue;
                }
                case CMD_TW2_STRETCHIMAGE_SPEEDBROWSE: {
                    ExpandBytes(T_NUMBER, 4);
                    ExpandByte(T_CONTROL);
                    DecodeIntXy();
                    DecodeUintXy();
                    DecodeIntXy();
                    DecodeUintXy();
                    DecodeIntXy();
                    DecodeUintXy();
                    continue;
                }
                case CMD_TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK: {
                    ExpandBytes(T_NUMBER, 4);
                    ExpandBytes(T_NUMBER, 4);
                    continue;
                }
                case CMD_TW2_ACTIVATE_THINWIRE_REDUCER:
                    // Sixteen control bytes, then a parser level that must be 0 or 1; anything
                    // higher sets error 1 and stops the parse.
                    ExpandBytes(T_CONTROL, 16);
                    redexData_ThinwireParserLevel = ExpandByte(T_CONTROL) & 0xFF;
                    
                    if (redexData_ThinwireParserLevel > 1) {
                        /* Parser level out of range */
                        redexData_ThinwireParserErrorCode = (byte)1;
                        break outer_loop;
                    }
                    continue;
                case CMD_TW2_PARTIAL_BITBLT_TRICK:
                    DecodeIntXy();
                    DecodeUintXy();
                    // falls through to the rest of the bitblt trick
                case CMD_TW2_BITBLT_TRICK:
                    DecodeHandle();
                    DecodeIntXy();
                    continue;
                case CMD_TW2_SCR_TO_SCR_BLT:
                    ExpandByte(T_CONTROL);
                    DecodeIntXy();
                    DecodeUintXy();
                    DecodeIntXy();
                    continue;
                case CMD_TW2_BITBLT: {
                    // With a source ROP (see IsSourceROP) the control byte selects either a 16-bit
                    // value when bFromRemoteSurface is set or one or two bitmap handles, then
                    // optional pairs when bCLIP is set, then a source point. Without a source a
                    // destination rectangle follows.
                    byte ROP3Code = (byte) (ExpandByte(T_CONTROL) & 0xFF);
                    
                    /* A ROP that uses a source has extra fields: */
                    if (IsSourceROP(ROP3Code & 0xFF)) {
                        int cntl = (ExpandByte(T_CONTROL) & 0xFF);
                        
                        if ((cntl & BITBLT_SOURCE_BMP_CONTROL_bFromRemoteSurface) != 0) {
                            DecodeUint16(T_NUMBER, T_SMALL_NUMBER);
                        } else {
                            if((cntl & BITBLT_SOURCE_BMP_CONTROL_bHAS_PALETTE) != 0) {
                                DecodeHandle();
                            }
                            DecodeHandle();
                        }
                        if ((cntl & BITBLT_SOURCE_BMP_CONTROL_bCLIP) != 0) {
                            DecodeUintXy();
                            DecodeUintXy();
                        }
                        DecodeIntXy();
                    } else {
                        DecodeIntXy();
                        DecodeUintXy();
                    }
                    continue;
                }
                default:
                    // unknown command
                    redexData_ThinwireParserErrorCode = (byte)4;
                    break outer_loop;
            }
            // Shared tail of the solid fill commands: destination point and size.
            DecodeIntXy();
            DecodeUintXy();
        }
    }
    
    /**
     * Points the bit reader at the new input and loads 32 bits as two little-endian words. If the
     * previous call ended in a string (StringLength not -1), the first bit tells whether it goes
     * on: 1 closes it with StringLength 0, so the next byte is coded without hashing, and 0 is
     * followed by a length code as in ExpandByte. Returns false with an expander error when the
     * length code is too long or exceeds MaxVirtualWriteLength.
     */
    private boolean RestartExpander(byte[] pInput, int inputPos, int nrOfBytesToMake, int pHighestPhysicalUshort) {
        int newBits;
        int bits;
        int len;
        
        redexData_compressedData                   = pInput;
        redexData_compressedIndex              = inputPos;
        redexData_NrOfExpanderBytesRemaining  = nrOfBytesToMake;
        redexData_highestPhysicalUshort        = pHighestPhysicalUshort;
        
        // load the first 32 bits
        newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData, redexData_compressedIndex);
        redexData_compressedIndex += 2;
        redexData_CompressedBits = newBits;
        
        if (redexData_compressedIndex <= pHighestPhysicalUshort) {
            newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData, redexData_compressedIndex);
        }
        redexData_compressedIndex += 2;
        
        redexData_CompressedBits |= (newBits << 16);
        redexData_NrOfCompressedBits = 32;
        /* if it isn't -1, then we were inside a string, so the input starts with its remaining length */
        if (redexData_StringLength != -1) {
            if ((redexData_CompressedBits & 1) != 0) {
                // the string does not continue
                redexData_CompressedBits >>>= 1;
                redexData_NrOfCompressedBits--;
                redexData_StringLength = 0;
            } else {
                redexData_CompressedBits >>>= 1;
                redexData_NrOfCompressedBits--;
                bits = redexData_CompressedBits & 0x7f;
                // Seven zero bits start the long form: each group is 7 zero bits and then 7 length
                // bits, lowest group first, and a third group is refused with error 1. The closing
                // short code supplies the top part, shifted up by cnt. A length of 300 is one
                // group holding 300 & 0x7F = 44, then the short code for 300 >> 7 = 2.
                if (bits == 0) {
                    // a long string: groups of 7 zero bits followed by 7 length bits
                    int cnt = 0;
                    len = 0;
                    
                    do {
                        redexData_CompressedBits >>>= 7;
                        len |= (redexData_CompressedBits & 0x7f) << cnt;
                        redexData_CompressedBits >>>= 7;
                        redexData_NrOfCompressedBits -= 2 * 7;
                        cnt += 7;
                        
                        if (cnt >= 21) {
                            redexData_ExpanderErrorCode = (byte)1;
                            return false;
                        }
                        if (redexData_NrOfCompressedBits <= 16) {
                            if (redexData_compressedIndex <= pHighestPhysicalUshort) {
                                newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                        redexData_compressedIndex);
                            }
                            redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                            redexData_compressedIndex += 2;
                            redexData_NrOfCompressedBits += 16;
                        }
                        bits = redexData_CompressedBits & 0x7f;
                    } while (bits == 0);
                    redexData_CompressedBits >>>= StringDecodingNrOfBits[bits];
                    redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bits];
                    len |= (StringDecodingBaseIndex[bits]
                            | (redexData_CompressedBits & StringDecodingExtraBitsMask[bits])) << cnt;
                    if (len > redexData_MaxVirtualWriteLength) {
                        redexData_ExpanderErrorCode = (byte)2;
                        return false;
                    }
                } else {
                    redexData_CompressedBits >>>= StringDecodingNrOfBits[bits];
                    redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bits];
                    len = StringDecodingBaseIndex[bits]
                            | (redexData_CompressedBits & StringDecodingExtraBitsMask[bits]);
                }
                // Both branches cut the payload out with a mask but have not yet dropped it; this
                // shift does, after which the window is topped up.
                redexData_CompressedBits >>>= StringDecodingNrOfExtraBits[bits];
                redexData_NrOfCompressedBits -= StringDecodingNrOfExtraBits[bits];
                if (redexData_NrOfCompressedBits <= 16) {
                    if (redexData_compressedIndex <= pHighestPhysicalUshort) {
                        newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                redexData_compressedIndex);
                    }
                    redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                    redexData_compressedIndex += 2;
                    redexData_NrOfCompressedBits += 16;
                }
                redexData_StringLength = len;
            }
        }
        return true;
    }
    
    /**
     * Decodes nrOfBytesToMake bytes from pInput at inputPos into the history buffer, with coder
     * decoderNr or, on channel 61, through the thinwire parser. On return expandedData names the
     * history buffer, the start and length of the new bytes, and the input bytes used; the bytes
     * sit in the shared history, which later calls overwrite once the head wraps. Throws on a wrap
     * the call cannot fit, a failed restart, any error code, a count of bytes left that is not
     * zero, or output beyond MaxVirtualWriteLength.
     */
    void V3Expander (int channel, byte decoderNr, 
                     byte[] pInput, int inputPos, int pHighestPhysicalUshort, int nrOfBytesToMake,
                     V3ExpandedData expandedData) throws V3ExpanderException {
        int loc_HeadPos;
        
        redexData_ThinwireParserErrorCode = (byte)0;
        redexData_ExpanderErrorCode = (byte)0;

        /* Check for wrap: */
        int distance = redexData_HistoryBufferLength + 4 - redexData_headPos;
        // V3Reducer applies the same test with the same numbers, so both heads go back to 4
        // together. With 1000 bytes left the head moves to 4; with 5000 left and 6000 bytes asked
        // for, the call throws.
        if (distance <= FORCE_WRAP_DISTANCE) {
            redexData_headPos = 4;
        } else if (nrOfBytesToMake > distance) {
            redexData_ExpanderErrorCode = (byte)98;
            throw new V3ExpanderException("WRAP ERROR distance = " + distance + 
                        ", nrOfBytesToMake = " + nrOfBytesToMake + "\n");
        }
        loc_HeadPos = redexData_headPos;
        
        if (!RestartExpander(pInput, inputPos, nrOfBytesToMake, pHighestPhysicalUshort)) {
            throw new V3ExpanderException ("Could not restart expander");
        }
        
        if (channel == V3_SPECIAL_THINWIRE_CHANNEL) {
            ExpandThinwireData();
        } else {
            ExpandBytes(decoderNr, nrOfBytesToMake);
        }
        
        redexData_InString = (redexData_StringLength != -1);
        // Bytes consumed are the bytes loaded minus the whole bytes still unread in the bit
        // window: 6 loaded with 19 bits left gives 6 - 2 = 4. The reducer ends each call on a byte
        // boundary, so fewer than 8 leftover bits are padding.
        expandedData.nrOfBytesConsumed = redexData_compressedIndex - inputPos - ((redexData_NrOfCompressedBits & 0xFF) >>> 3);
        expandedData.start         = loc_HeadPos;

        expandedData.length        = redexData_headPos - loc_HeadPos;
        expandedData.data          = redexData_historyBuffer;  /* output is in the history buffer */
        
        // Expander errors are reported before parser errors, and both before the count checks.
        if (redexData_ExpanderErrorCode != 0) {
            throw new V3ExpanderException ("EXPANDER ERROR " + redexData_ExpanderErrorCode);
        }
        if (redexData_ThinwireParserErrorCode != 0) {
            throw new V3ExpanderException("THINWIRE PARSER ERROR " + redexData_ThinwireParserErrorCode);
        }
        
        if (redexData_NrOfExpanderBytesRemaining != 0) {
            throw new V3ExpanderException("TERMINATION ERROR");
        }
        if (expandedData.length > redexData_MaxVirtualWriteLength) {
            redexData_ExpanderErrorCode = (byte)99;
            throw new V3ExpanderException("Generated too much data (" 
                    + expandedData.length + " bytes)");
        }
    }
    
    /**
     * Decodes nrOfBytes bytes with one coder into the history; used for non-thinwire channels and
     * for object and pixel runs. It repeats ExpandByte's per-byte steps inline but copies strings
     * in blocks, up to the bytes still wanted, and a longer string keeps its rest in StringLength.
     * All bytes are taken off NrOfExpanderBytesRemaining at the start, even if an error stops the
     * loop.
     */
    private void ExpandBytes(byte state, int nrOfBytes){
        byte newByte;
        int newHashInfo = 0;
        int newBits = 0;
        int hashTableIndex = 0;
        CODER pCoder;
        
        redexData_NrOfExpanderBytesRemaining -= nrOfBytes;
        boolean skipHashing = false;
        
        if (redexData_ExpanderErrorCode != 0) {
            return;
        }
        // Checks the head against the whole array before anything is written; StringFitsInHistory
        // checks each copy again.
        if (nrOfBytes > redexData_historyBuffer.length - redexData_headPos) {
            redexData_ExpanderErrorCode = (byte)3;
            return;
        }
        
        if (redexData_StringLength > 0) {
            /* copy either the rest of the string or all requested bytes, whichever is smaller */
            int length = Math.min(redexData_StringLength, nrOfBytes);
            if (!StringFitsInHistory(length)) {
                return;
            }
            
            redexData_StringLength -= length;
            nrOfBytes -= length;
            // Copying forward one byte at a time lets a string overlap the bytes it produces when
            // matchPos is just behind the head.
            for (int i = length - 1; i >= 0; i--) {
                redexData_historyBuffer[redexData_headPos++] = redexData_historyBuffer[redexData_matchPos++];
            }
            if (nrOfBytes == 0) {
                return;
            }
            /* the string has ended, the next byte is decoded without hashing */
            redexData_StringLength = -1;
            pCoder = redexData_coders[state];
            hashTableIndex = -1;
            skipHashing = true;
        } else if (redexData_StringLength == 0) {
            redexData_StringLength = -1;
            hashTableIndex = -1;
            pCoder = redexData_coders[state];
            skipHashing = true;
        } else {
            pCoder = redexData_coders[state];
        }
        while (true) {
            if (!skipHashing) {
                /* hash the last three bytes */
                int pointerInt = (redexData_historyBuffer[redexData_headPos-1] & 0xFF) << 24
                        | (redexData_historyBuffer[redexData_headPos-2] & 0xFF) << 16
                        | (redexData_historyBuffer[redexData_headPos-3] & 0xFF) << 8;
                // The context is the three bytes before the head. With power 16 the index mixes
                // key >>> 8, the three bytes, with key >>> 19 and keeps 13 bits. A prediction
                // exists only when the entry's check bits equal the context's, and only then does
                // the stream carry a flag bit.
                hashTableIndex = ((pointerInt >>> 8) ^ (pointerInt >>> redexData_HashShift)) & redexData_HashTableMask;
                int hashInfo = redexData_hashTable[hashTableIndex];
                // The context's check bits and the head position less 4; the decoded byte is added
                // in the top byte once known.
                newHashInfo = (redexData_CheckMask & pointerInt) | (redexData_headPos - 4);
                
                if (((hashInfo ^ newHashInfo) & redexData_CheckMask) == 0) {
                    if ((redexData_CompressedBits & 1) == 0) {
                        // the byte predicted by this context is used
                        redexData_CompressedBits >>>= 1;
                        redexData_NrOfCompressedBits--;
                        // The entry's position plus 4 is where the predicted byte was written last
                        // time.
                        redexData_matchPos = (redexData_HistoryBufferMask & hashInfo) + 4;
                        if (!StringFitsInHistory(1)) {
                            return;
                        }
                        newByte = (byte) (hashInfo >>> 24);
                        redexData_hashTable[hashTableIndex] = ((newByte & 0xFF) << 24) | newHashInfo;
                        // When that spot no longer holds the predicted byte, the prediction yields
                        // just this byte; otherwise it opens a string copied from there, whose
                        // length follows in the stream.
                        if (redexData_historyBuffer[redexData_matchPos] != newByte) {
                            redexData_historyBuffer[redexData_headPos++] = newByte;
                            if (redexData_NrOfCompressedBits <= 16) {
                                if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                    newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                            redexData_compressedIndex);
                                }
                                redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                                redexData_compressedIndex += 2;
                                redexData_NrOfCompressedBits += 16;
                            }
                            nrOfBytes--;
                            if (nrOfBytes == 0) {
                                return;
                            }
                            continue;
                        }
                        
                        /* a string starts at the match position, decode its length */
                        int bits = redexData_CompressedBits & 0x7f;
                        int stringLength;
                        // Same length code as in RestartExpander: the short form from the next 7
                        // bits, or 7-bit groups behind seven zero bits.
                        if (bits == 0) {
                            int cnt = 0;
                            stringLength = 0;
                            do {
                                redexData_CompressedBits >>>= 7;
                                stringLength |= (redexData_CompressedBits & 0x7f) << cnt;
                                redexData_CompressedBits >>>= 7;
                                redexData_NrOfCompressedBits -= 14;
                                cnt += 7;
                                if (cnt >= 21) {
                                    redexData_ExpanderErrorCode = (byte)1;
                                    return;
                                }
                                if (redexData_NrOfCompressedBits <= 16) {
                                    if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                        newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                                redexData_compressedIndex);
                                    }
                                    redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                                    redexData_compressedIndex += 2;
                                    redexData_NrOfCompressedBits += 16;
                                }
                                bits = redexData_CompressedBits & 0x7f;
                            } while (bits == 0);
                            redexData_CompressedBits >>>= StringDecodingNrOfBits[bits];
                            redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bits];
                            stringLength |= (StringDecodingBaseIndex[bits]
                                    | (redexData_CompressedBits & StringDecodingExtraBitsMask[bits])) << cnt;
                            redexData_CompressedBits >>>= StringDecodingNrOfExtraBits[bits];
                            redexData_NrOfCompressedBits -= StringDecodingNrOfExtraBits[bits];
                            if (redexData_NrOfCompressedBits <= 16) {
                                if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                    newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                            redexData_compressedIndex);
                                }
                                redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                                redexData_compressedIndex += 2;
                                redexData_NrOfCompressedBits += 16;
                            }
                            if (stringLength > redexData_MaxVirtualWriteLength) {
                                redexData_ExpanderErrorCode = (byte)2;
                                return;
                            }
                        } else {
                            redexData_CompressedBits >>>= StringDecodingNrOfBits[bits];
                            redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bits];
                            stringLength = StringDecodingBaseIndex[bits]
                                    | (redexData_CompressedBits & StringDecodingExtraBitsMask[bits]);
                            redexData_CompressedBits >>>= StringDecodingNrOfExtraBits[bits];
                            redexData_NrOfCompressedBits -= StringDecodingNrOfExtraBits[bits];
                            if (redexData_NrOfCompressedBits <= 16) {
                                if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                    newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                            redexData_compressedIndex);
                                }
                                redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                                redexData_compressedIndex += 2;
                                redexData_NrOfCompressedBits += 16;
                            }
                        }
                        
                        /* copy the string */
                        int length = Math.min(stringLength, nrOfBytes);
                        if (!StringFitsInHistory(length)) {
                            return;
                        }
                        stringLength -= length;
                        nrOfBytes -= length;
                        for (int i = length - 1; i >= 0; i--) {
                            redexData_historyBuffer[redexData_headPos++] = redexData_historyBuffer[redexData_matchPos++];
                        }
                        // When the call's bytes run out mid-string the rest stays in StringLength,
                        // possibly 0, so the next byte still skips hashing. Otherwise the byte
                        // after the string is decoded below without touching the hash table, in
                        // step with the reducer's UNMATCHED_BYTE.
                        if (nrOfBytes == 0) {
                            redexData_StringLength = stringLength;
                            return;
                        }
                        /* the byte after the string is decoded without hashing */
                        hashTableIndex = -1;
                    } else {
                        // Flag bit 1: prediction rejected. The byte is Huffman coded and still
                        // replaces the table entry below.
                        redexData_CompressedBits >>>= 1;
                        redexData_NrOfCompressedBits--;
                    }
                }
            }
            skipHashing = false;
            
            /* decode the band and the index within it */
            byte decoding = pCoder.Decoding[redexData_CompressedBits & 0xFF];
            // The low 8 window bits index Decoding, which gives the band in the low nibble and the
            // code length in the high nibble; the band's extra bits then give the offset from
            // StartOfBand. Band 6 with extra bits 00101 gives index 32 | 5 = 37.
            int band = decoding & 0x0F;
            int nrOfBits = (decoding & 0xFF) >> 4;
            redexData_CompressedBits >>>= nrOfBits;
            redexData_NrOfCompressedBits -= nrOfBits;
            
            int nrOfExtraBits = NrOfExtraBits[band];
            int index = (StartOfBand[band]
                                 | (redexData_CompressedBits & ((1 << nrOfExtraBits) - 1))) & 0xFF;             
            redexData_CompressedBits >>>= nrOfExtraBits;
            redexData_NrOfCompressedBits -= nrOfExtraBits;
            
            newByte = pCoder.ValueOfIndex[index];
            // Storing the byte makes it the prediction the next time this context appears; the
            // entry is skipped when there was no lookup.
            if (hashTableIndex >= 0) {
                redexData_hashTable[hashTableIndex] = ((newByte & 0xFF) << 24) | newHashInfo;
            }
            if (redexData_NrOfCompressedBits <= 16) {
                if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                    newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                            redexData_compressedIndex);
                }
                redexData_CompressedBits |= (newBits << redexData_NrOfCompressedBits);
                redexData_compressedIndex += 2;
                redexData_NrOfCompressedBits += 16;
                // recalculate the Huffman codes from time to time
                if ((pCoder.RecalcCountdown--) == 0) {
                    MakeHuffmanCodes(pCoder);
                }
            }
            /* move the decoded value forward by swapping it with the next victim of its band */
            pCoder.BandCount[band]++;
            // Swaps the value into the band's victim slot and advances the victim. A value at
            // index 37 in band 6 with victim 20 trades places with index 20's value, so it moves
            // to band 5 and needs one extra bit fewer next time.
            int victimIndex = pCoder.NextVictim[band] & 0xFF;
            pCoder.NextVictim[band] = NextVictim[victimIndex];
            int victimValue = pCoder.ValueOfIndex[victimIndex] & 0xFF;
            pCoder.IndexOfValue[victimValue] = (byte) index;
            pCoder.IndexOfValue[newByte & 0xFF] = (byte) victimIndex;
            pCoder.ValueOfIndex[victimIndex] = newByte;
            pCoder.ValueOfIndex[index] = (byte) victimValue;
            redexData_historyBuffer[redexData_headPos++] = newByte;
            nrOfBytes--;
            if(nrOfBytes == 0) {
                return;
            }
        }
    }
    
    /**
     * Decodes one byte with the coder of the given syntax type, appends it to the history and
     * returns it; the thinwire parsers call it field by field. An open string is served one byte
     * per call from matchPos. Otherwise, when the context's table entry matches, a flag bit
     * chooses between the predicted byte, which may open a string, and a Huffman-coded byte.
     * Returns 0 without writing once an error is set.
     */
    private byte ExpandByte(byte state) {
        int newHashInfo = 0;
        int newBits = 0;
        byte newByte;
        redexData_NrOfExpanderBytesRemaining--;
        
        if (redexData_ExpanderErrorCode != 0) {
            return 0;
        }
        // Unlike ExpandBytes this only checks that one byte fits.
        if (redexData_headPos >= redexData_historyBuffer.length) {
            redexData_ExpanderErrorCode = (byte)3;
            return 0;
        }
        
        if (redexData_StringLength > 0) {
            if (!StringFitsInHistory(1)) {
                return 0;
            }
            redexData_StringLength--;
            newByte = redexData_historyBuffer[redexData_matchPos++];
            redexData_historyBuffer[redexData_headPos++] = newByte;
            return newByte;
        }
        
        int hashTableIndex;
        
        // A string that just ended leaves 0: the next byte skips hashing, as the reducer's
        // UNMATCHED_BYTE does.
        if (redexData_StringLength == 0) {
            redexData_StringLength = -1;
            /* the byte after a string is decoded without hashing */
            hashTableIndex = -1;
        } else {
            /* hash the last three bytes */
            int pointerInt = (redexData_historyBuffer[redexData_headPos-1] & 0xFF) << 24
                    | (redexData_historyBuffer[redexData_headPos-2] & 0xFF) << 16
                    | (redexData_historyBuffer[redexData_headPos-3] & 0xFF) << 8;
            hashTableIndex = ((pointerInt >>> 8) ^ (pointerInt >>> redexData_HashShift)) & redexData_HashTableMask;
            int hashInfo = redexData_hashTable[hashTableIndex];
            newHashInfo = (redexData_CheckMask & pointerInt) | (redexData_headPos - 4);
            
            if (((hashInfo ^ newHashInfo) & redexData_CheckMask) == 0) {
                if ((redexData_CompressedBits & 1) == 0) {
                    // the byte predicted by this context is used
                    redexData_CompressedBits >>>= 1;
                    redexData_NrOfCompressedBits--;
                    redexData_matchPos = (redexData_HistoryBufferMask & hashInfo) + 4;
                    if (!StringFitsInHistory(1)) {
                        return 0;
                    }
                    newByte = (byte) (hashInfo >>> 24);
                    redexData_hashTable[hashTableIndex] = ((newByte & 0xFF) << 24) | newHashInfo;
                    if (redexData_historyBuffer[redexData_matchPos] != newByte) {
                        redexData_historyBuffer[redexData_headPos++] = newByte;
                        if (redexData_NrOfCompressedBits <= 16) {
                            if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                        redexData_compressedIndex);
                            }
                            redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                            redexData_compressedIndex += 2;
                            redexData_NrOfCompressedBits += 16;
                        }
                        return newByte;
                    }
                    
                    /* a string starts at the match position, decode its length */
                    int bits = redexData_CompressedBits & 0x7f;
                    int stringLength;
                    if (bits == 0) {
                        int cnt = 0;
                        stringLength = 0;
                        do {
                            redexData_CompressedBits >>>= 7;
                            stringLength |= (redexData_CompressedBits & 0x7f) << cnt;
                            redexData_CompressedBits >>>= 7;
                            redexData_NrOfCompressedBits -= 14;
                            cnt += 7;
                            if (cnt >= 21) {
                                redexData_ExpanderErrorCode = (byte)1;
                                return 0;
                            }
                            if (redexData_NrOfCompressedBits <= 16) {
                                if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                    newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                            redexData_compressedIndex);
                                }
                                redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                                redexData_compressedIndex += 2;
                                redexData_NrOfCompressedBits += 16;
                            }
                            bits = redexData_CompressedBits & 0x7f;
                        } while (bits == 0);
                        redexData_CompressedBits >>>= StringDecodingNrOfBits[bits];
                        redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bits];
                        stringLength |= (StringDecodingBaseIndex[bits]
                                | (redexData_CompressedBits & StringDecodingExtraBitsMask[bits])) << cnt;
                        redexData_CompressedBits >>>= StringDecodingNrOfExtraBits[bits];
                        redexData_NrOfCompressedBits -= StringDecodingNrOfExtraBits[bits];
                        if (redexData_NrOfCompressedBits <= 16) {
                            if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                        redexData_compressedIndex);
                            }
                            redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                            redexData_compressedIndex += 2;
                            redexData_NrOfCompressedBits += 16;
                        }
                        if (stringLength > redexData_MaxVirtualWriteLength) {
                            redexData_ExpanderErrorCode = (byte)2;
                            return 0;
                        }
                    } else {
                        redexData_CompressedBits >>>= StringDecodingNrOfBits[bits];
                        redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bits];
                        stringLength = StringDecodingBaseIndex[bits]
                                | (redexData_CompressedBits & StringDecodingExtraBitsMask[bits]);
                        redexData_CompressedBits >>>= StringDecodingNrOfExtraBits[bits];
                        redexData_NrOfCompressedBits -= StringDecodingNrOfExtraBits[bits];
                        if (redexData_NrOfCompressedBits <= 16) {
                            if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                                newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                                        redexData_compressedIndex);
                            }
                            redexData_CompressedBits |= newBits << redexData_NrOfCompressedBits;
                            redexData_compressedIndex += 2;
                            redexData_NrOfCompressedBits += 16;
                        }
                    }
                    /* output the first byte of the string */
                    if (!StringFitsInHistory(1)) {
                        return 0;
                    }
                    // Only the string's first byte is returned now; the other stringLength - 1
                    // bytes are served by later calls through the StringLength > 0 branch.
                    stringLength--;
                    newByte = redexData_historyBuffer[redexData_matchPos++];
                    redexData_historyBuffer[redexData_headPos++] = newByte;
                    redexData_StringLength = stringLength;
                    return newByte;
                }
                redexData_CompressedBits >>>= 1;
                redexData_NrOfCompressedBits--;
            }
        }
        
        // The coder is picked only here, since the prediction and string paths do not use it.
        CODER pCoder = redexData_coders[state];
        
        /* decode the band and the index within it */
        byte decoding = pCoder.Decoding[redexData_CompressedBits & 0xFF];
        int band = decoding & 0x0F;
        int nrOfBits = (decoding & 0xFF) >> 4;
        redexData_CompressedBits >>>= nrOfBits;
        redexData_NrOfCompressedBits -= nrOfBits;

        int nrOfExtraBits = NrOfExtraBits[band] & 0xFF;
        int index = (StartOfBand[band]
                           | (redexData_CompressedBits & ((1 << nrOfExtraBits) - 1))) & 0xFF;
        redexData_CompressedBits >>>= nrOfExtraBits;
        redexData_NrOfCompressedBits -= nrOfExtraBits;

        newByte = pCoder.ValueOfIndex[index];
        if (hashTableIndex >= 0) {
            redexData_hashTable[hashTableIndex] = ((newByte & 0xFF) << 24) | newHashInfo;
        }
        
        if (redexData_NrOfCompressedBits <= 16) {
            if (redexData_compressedIndex <= redexData_highestPhysicalUshort) {
                newBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(redexData_compressedData,
                        redexData_compressedIndex);
            }
            redexData_CompressedBits |= (newBits << redexData_NrOfCompressedBits);
            redexData_compressedIndex += 2;
            redexData_NrOfCompressedBits += 16;
            // recalculate the Huffman codes from time to time
            if ((pCoder.RecalcCountdown--) == 0) {
                MakeHuffmanCodes(pCoder);
            }
        }
        /* move the decoded value forward by swapping it with the next victim of its band */
        pCoder.BandCount[band]++;
        // Same swap as in ExpandBytes; the reducer makes it too, so the permutations on both sides
        // stay equal.
        int victimIndex = pCoder.NextVictim[band] & 0xFF;
        pCoder.NextVictim[band] = NextVictim[victimIndex];
        int victimValue = pCoder.ValueOfIndex[victimIndex] & 0xFF;
        pCoder.IndexOfValue[victimValue] = (byte) index;
        pCoder.IndexOfValue[newByte & 0xFF] = (byte) victimIndex;
        pCoder.ValueOfIndex[victimIndex] = newByte;
        pCoder.ValueOfIndex[index] = (byte) victimValue;
        
        redexData_historyBuffer[redexData_headPos++] = newByte;
        
        return newByte;
    }
    
    /**
     * Checks that length bytes can be read from matchPos and written at the head without leaving
     * the array. On failure it sets expander error 3, which makes every later ExpandByte and
     * ExpandBytes of the call return at once.
     */
    private boolean StringFitsInHistory(int length) {
        int bufferLength = redexData_historyBuffer.length;
        if (redexData_matchPos < 0 || redexData_matchPos > bufferLength - length
                || redexData_headPos > bufferLength - length) {
            redexData_ExpanderErrorCode = (byte)3;
            return false;
        }
        return true;
    }
    
    /**
     * Two bytes at index, low byte first; index + 1 must lie inside buffer.
     */
    private int LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(byte[] buffer, int index) {
        return (buffer[index] & 0xFF) | ((buffer[index+1] & 0xFF) << 8);
    }
    /**
     * Writes the low 16 bits of value, low byte first.
     */
    private void STORE_LITTLE_ENDIAN_USHORT_UNALIGNED(short value, byte[] buffer, int index) {
        buffer[index] = (byte)value;
        buffer[index+1] = (byte)(value>>>8);
    }
    
    /**
     * Compresses up to inputLength bytes with coder encoderNr into pOutput, updating history, hash
     * table and coder exactly as the expander will. It works in sections whose worst-case output
     * fits the space left, and reports in reducedData the input taken and output made, which may
     * be less than offered. With fewer than 7 bytes of space it returns with both counts 0, and a
     * null pOutput runs the model while discarding output. The labeled blocks let the switch on
     * state jump to the string loop, the string length encoder or the byte loop.
     */
    void V3Reducer(int channel, int encoderNr, 
                   byte[] pInput, int inputPos, int inputLength, 
                   byte[] pOutput, int outputPos, int maxOutputLength, 
                   V3ReducedData reducedData ) {
        // Bits reserved for a string length not yet written when a section ends inside a string; 0
        // after a section ends outside one.
        int nrOfPendingStringBits = -1;
        byte newByte = 0;
        int matchPos = -1;
        int startMatchPos = -1;
        
        /* Check for wrap: */
        int distance = redexData_HistoryBufferLength + 4 - redexData_headPos;
        // Same wrap rule as V3Expander, so both heads move together.
        if (distance <= FORCE_WRAP_DISTANCE) {
            redexData_headPos = 4;
        } else if (inputLength > distance) {
            /* only take as much input as fits before the end of the history buffer */
            inputLength = distance;
        }
        
        byte[] rawData = pInput;
        int rawDataPos = inputPos;
        int rawDataOverallEndPos = rawDataPos + inputLength;
        int outputIncrement;
        if (pOutput == null) {
            // no output wanted: write into a small dummy buffer without advancing in it
            pOutput = redexData_DummyOutputBuffer;
            outputPos = 0;
            // With outputIncrement 0 nothing advances, so this large limit only keeps the space
            // checks from cutting sections short.
            maxOutputLength = 0x7FFFFFF;
            outputIncrement = 0;
        } else {
            outputIncrement = 2;
        }
        byte[] pCompressedData = pOutput;
        int compressedPos = outputPos;
        int compressedDataMaxPos = outputPos + maxOutputLength;
        CODER pCoder = redexData_coders[encoderNr];
        int headPos = redexData_headPos;
        // historyPos is the offset 4 that hash entry positions are relative to; historyEndPos is
        // the end of usable history, past which a match is not followed.
        int historyPos = 4;
        int historyEndPos = redexData_HistoryBufferLength + 4;
        int hashShift = redexData_HashShift;
        int hashTableMask = redexData_HashTableMask;
        int historyBufferMask = redexData_HistoryBufferMask;
        int checkMask = redexData_CheckMask;
        int compressedBits = 0;
        byte nrOfCompressedBits = 0;
        reducedData.nrOfBytesConsumed = 0;
        reducedData.nrOfBytesGenerated = 0;
        int spaceRemaining = compressedDataMaxPos - compressedPos - 1;
        if (spaceRemaining < 6) {
            return;
        }
        // limit a section so that its output surely fits in the remaining space
        int nrOfBytesToProcess = rawDataOverallEndPos - rawDataPos;
        // One byte is held back, and a section is capped at half the remaining space because one
        // byte costs at most 16 bits: a flag bit, up to 8 Huffman bits and up to 7 extra bits.
        if (nrOfBytesToProcess > spaceRemaining >>> 1) {
            nrOfBytesToProcess = spaceRemaining >>> 1;
        }
        int rawDataSectionEndPos = rawDataPos + nrOfBytesToProcess;
        // Without input left over from a string the machine starts at NEXT_BYTE.
        int state = INITIAL;
        boolean inString = false;
        
        while (true) {
            encodeBytes: {
                endOfString: {
                    stringBytes: {
                        finish: {
                            switch (state) {
                                case INITIAL:
                                    // A string left open by the last call can go on: the first bit
                                    // is 0 if the first new byte matches the byte at matchPos and
                                    // 1 if not, the bit RestartExpander reads. The 0 only needs
                                    // counting, the 1 is put into compressedBits, and an unmatched
                                    // byte is then Huffman coded without hashing.
                                    if (redexData_InString) {
                                        // continue the string of the previous call if possible
                                        matchPos = redexData_matchPos;
                                        nrOfCompressedBits = 1;
                                        newByte = rawData[rawDataPos];
                                        if (newByte == redexData_historyBuffer[matchPos]
                                                && matchPos < historyEndPos) {
                                            startMatchPos = matchPos;
                                            state = NEXT_STRING_BYTE;
                                            continue;
                                        }
                                        // a set bit ends the string
                                        compressedBits = 1;
                                        state = UNMATCHED_BYTE;
                                        continue;
                                    }
                                    state = NEXT_BYTE;
                                    continue;
                                case NEXT_SECTION:
                                    // Recomputes the section limit from the new space estimate; a
                                    // string open at the section end is checked against the next
                                    // byte and either goes on or gets its length written.
                                    nrOfBytesToProcess = rawDataOverallEndPos - rawDataPos;
                                    if (nrOfBytesToProcess > spaceRemaining >>> 1) {
                                        nrOfBytesToProcess = spaceRemaining >>> 1;
                                    }
                                    rawDataSectionEndPos = rawDataPos + nrOfBytesToProcess;
                                    if (inString) {
                                        inString = false;
                                        newByte = rawData[rawDataPos];
                                        if (redexData_historyBuffer[matchPos] == newByte
                                                && matchPos < historyEndPos) {
                                            state = NEXT_STRING_BYTE;
                                            break stringBytes;
                                        }
                                        state = END_OF_STRING;
                                        continue;
                                    }
                                    state = NEXT_BYTE;
                                    continue;
                                case NEXT_BYTE:
                                case UNMATCHED_BYTE:
                                    break encodeBytes;
                                case NEXT_STRING_BYTE:
                                    break stringBytes;
                                case END_OF_STRING:
                                    break endOfString;
                                // The string may run on into the next section, so its length code
                                // is reserved now, sized for a length 10 above the current one.
                                // Below 128 that is the short code's bits; below 16384 it is 32
                                // bits (one 14-bit group plus at most 13); above that 48 (two
                                // groups plus at most 13).
                                case END_OF_SECTION_IN_STRING: {
                                    inString = true;
                                    // reserve room for the length of the string
                                    int stringLength = matchPos - startMatchPos + 10;
                                    if (stringLength < 128) {
                                        nrOfPendingStringBits = StringEncodingNrOfBits[stringLength];
                                        break;
                                    }
                                    if (stringLength < 16384) {
                                        nrOfPendingStringBits = 32;
                                        break;
                                    }
                                    nrOfPendingStringBits = 48;
                                    break;
                                }
                                case END_OF_SECTION:
                                    break;
                                case FINISH:
                                    break finish;
                                default:
                                    throw new IllegalStateException("We've had an unknown state!!!:" 
                                           + state);
                            }
                            // start another section if there is input and enough room left
                            if (rawDataPos < rawDataOverallEndPos) {
                                // Pending and reserved bits are rounded up to bytes; 9 pending
                                // bits and 13 reserved take (9 + 13 + 7) / 8 = 3 bytes.
                                spaceRemaining = compressedDataMaxPos - compressedPos
                                        - (nrOfCompressedBits + nrOfPendingStringBits + 7 >>> 3);
                                if (spaceRemaining >= 6) {
                                    state = NEXT_SECTION;
                                    continue;
                                }
                            }
                        }
                        
                        // FINISH: flush everything and return how far we got
                        redexData_headPos = headPos;
                        // An open string gets the length matched in this call, so the expander
                        // copies just those bytes and then reads the next call's continuation bit.
                        if (inString) {
                            int stringLength = matchPos - startMatchPos;
                            while (stringLength >= 128) {
                                // 7 zero bits followed by 7 bits of the length
                                nrOfCompressedBits += 7;
                                compressedBits |= (stringLength & 0x7F) << nrOfCompressedBits;
                                nrOfCompressedBits += 7;
                                stringLength >>>= 7;
                                if (nrOfCompressedBits >= 16) {
                                    STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) compressedBits, pCompressedData,
                                            compressedPos);
                                    compressedPos += outputIncrement;
                                    compressedBits >>>= 16;
                                    nrOfCompressedBits -= 16;
                                }
                            }
                            compressedBits |= StringEncodingBitPattern[stringLength] << nrOfCompressedBits;
                            nrOfCompressedBits = (byte) (StringEncodingNrOfBits[stringLength] + nrOfCompressedBits);
                            if (nrOfCompressedBits >= 16) {
                                STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) compressedBits, pCompressedData,
                                        compressedPos);
                                compressedPos += outputIncrement;
                                compressedBits >>>= 16;
                                nrOfCompressedBits -= 16;
                            }
                        }
                        // The last bits go out as whole bytes, low first; with the dummy buffer
                        // outputIncrement >>> 1 is 0 and every byte lands at index 0.
                        for (; nrOfCompressedBits > 0; nrOfCompressedBits -= 8) {
                            pCompressedData[compressedPos] = (byte) compressedBits;
                            compressedPos += outputIncrement >>> 1;
                            compressedBits >>>= 8;
                        }
                        redexData_InString = inString;
                        redexData_matchPos = matchPos;
                        // StringLength 0 marks a string that the next call must confirm or close
                        // with its first bit; -1 means none is open.
                        if (inString) {
                            redexData_StringLength = 0;
                        } else {
                            redexData_StringLength = -1;
                        }
                        reducedData.nrOfBytesConsumed = rawDataPos - inputPos;
                        reducedData.nrOfBytesGenerated = compressedPos - outputPos;
                        return;
                    }
                    
                    // NEXT_STRING_BYTE: follow the match as far as it goes
                    byte[] historyBuffer = redexData_historyBuffer;
                    // Each matched byte goes into the history just as the expander will copy it.
                    // The string ends at the section end (state END_OF_SECTION_IN_STRING), at the
                    // first byte that differs, or when matchPos reaches historyEndPos.
                    while (state == NEXT_STRING_BYTE) {
                        rawDataPos++;
                        matchPos++;
                        historyBuffer[headPos++] = newByte;
                        if (rawDataPos == rawDataSectionEndPos) {
                            state = END_OF_SECTION_IN_STRING;
                            continue;
                        }
                        newByte = rawData[rawDataPos];
                        if (matchPos < historyEndPos && historyBuffer[matchPos] == newByte) {
                            continue;
                        }
                        state = END_OF_STRING;
                    }
                    if (state != END_OF_STRING) {
                        continue;
                    }
                }
                
                // END_OF_STRING: encode the length of the string
                int stringLength = matchPos - startMatchPos;
                // The length is the distance matchPos moved, counting the predicted first byte.
                // Lengths of 128 and more take 7-bit groups behind seven zero bits, lowest group
                // first, then the short code for what is left; 300 is written as seven zeros, 44
                // in 7 bits, and the 3-bit code of 2.
                while (stringLength >= 128) {
                    // 7 zero bits followed by 7 bits of the length
                    nrOfCompressedBits += 7;
                    compressedBits |= (stringLength & 0x7F) << nrOfCompressedBits;
                    nrOfCompressedBits += 7;
                    stringLength >>>= 7;
                    if (nrOfCompressedBits >= 16) {
                        STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) compressedBits, pCompressedData, compressedPos);
                        compressedPos += outputIncrement;
                        compressedBits >>>= 16;
                        nrOfCompressedBits -= 16;
                    }
                }
                // Fewer than 16 bits are pending here and a short code has at most 13, so the
                // window stays within 32 bits.
                compressedBits |= StringEncodingBitPattern[stringLength] << nrOfCompressedBits;
                nrOfCompressedBits = (byte) (StringEncodingNrOfBits[stringLength] + nrOfCompressedBits);
                if (nrOfCompressedBits >= 16) {
                    STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) compressedBits, pCompressedData, compressedPos);
                    compressedPos += outputIncrement;
                    compressedBits >>>= 16;
                    nrOfCompressedBits -= 16;
                }
                // the byte that ended the string is encoded next
                state = UNMATCHED_BYTE;
            }
            
            // NEXT_BYTE / UNMATCHED_BYTE: encode single bytes
            while (state == NEXT_BYTE || state == UNMATCHED_BYTE) {
                // Only NEXT_BYTE consults the context; UNMATCHED_BYTE, the byte after a string or
                // a closed string, goes straight to Huffman coding.
                if (state == NEXT_BYTE) {
                    newByte = rawData[rawDataPos];
                    int contextKey = (redexData_historyBuffer[headPos - 1] & 0xFF) << 24
                            | (redexData_historyBuffer[headPos - 2] & 0xFF) << 16
                            | (redexData_historyBuffer[headPos - 3] & 0xFF) << 8;
                    int hash = (contextKey >>> 8 ^ contextKey >>> hashShift) & hashTableMask;
                    int hashInfo = redexData_hashTable[hash];
                    // The entry is overwritten first, with this byte as the new prediction; the
                    // old entry decides what is coded.
                    int newHashInfo = contextKey & checkMask | (newByte & 0xFF) << 24 | (headPos - historyPos);
                    redexData_hashTable[hash] = newHashInfo;
                    // No flag bit unless the old entry's check bits match the context, the same
                    // test the expander makes.
                    if (((hashInfo ^ newHashInfo) & checkMask) == 0) {
                        if (hashInfo >>> 24 == (newByte & 0xFF)) {
                            // the byte is predicted by its context: a zero bit
                            matchPos = historyPos + (hashInfo & historyBufferMask);
                            nrOfCompressedBits++;
                            // A predicted byte whose stored position no longer holds it is coded
                            // by the flag bit alone; otherwise it starts a string from that
                            // position.
                            if (redexData_historyBuffer[matchPos] != newByte) {
                                rawDataPos++;
                                redexData_historyBuffer[headPos++] = newByte;
                                if (nrOfCompressedBits >= 16) {
                                    STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) compressedBits, pCompressedData,
                                            compressedPos);
                                    compressedPos += outputIncrement;
                                    compressedBits >>>= 16;
                                    nrOfCompressedBits -= 16;
                                }
                                if (rawDataSectionEndPos >= rawDataPos) {
                                    nrOfPendingStringBits = 0;
                                    state = END_OF_SECTION;
                                }
                                continue;
                            }
                            // a string starts here
                            startMatchPos = matchPos;
                            state = NEXT_STRING_BYTE;
                            continue;
                        }
                        // the prediction failed: a one bit
                        compressedBits |= 1 << nrOfCompressedBits;
                        nrOfCompressedBits++;
                    }
                }
                redexData_historyBuffer[headPos++] = newByte;
                
                /* encode the band and the extra bits of the index */
                int index = pCoder.IndexOfValue[newByte & 0xFF] & 0xFF;
                // The byte's index in the coder's permutation selects a band, whose code bits go
                // out before the index's offset within the band. Index 37 in band 6 writes band
                // 6's code and then 37 & 31 = 5 in 5 bits.
                int band = IndexToBand[index] & 0xFF;
                byte[] encoding = pCoder.Encoding[band];
                compressedBits |= (encoding[INDEX_BIT_PATTERN] & 0xFF) << nrOfCompressedBits;
                nrOfCompressedBits = (byte) ((encoding[INDEX_NR_OF_BITS] & 0xFF) + nrOfCompressedBits);
                compressedBits |= (encoding[INDEX_EXTRA_BITS_MASK] & 0xFF & index) << nrOfCompressedBits;
                nrOfCompressedBits = (byte) ((encoding[INDEX_NR_OF_EXTRA_BITS] & 0xFF) + nrOfCompressedBits);
                if (nrOfCompressedBits >= 16) {
                    STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) compressedBits, pCompressedData, compressedPos);
                    compressedPos += outputIncrement;
                    compressedBits >>>= 16;
                    nrOfCompressedBits -= 16;
                    // The countdown is checked when a word is stored, at the same point where the
                    // expander loads one.
                    if (pCoder.RecalcCountdown-- == 0) {
                        MakeHuffmanCodes(pCoder);
                    }
                }
                /* move the value forward by swapping it with the next victim of its band */
                pCoder.BandCount[band]++;
                // Same swap as in the expander, keeping both permutations equal.
                int victimIndex = pCoder.NextVictim[band] & 0xFF;
                pCoder.NextVictim[band] = NextVictim[victimIndex];
                int victimValue = pCoder.ValueOfIndex[victimIndex] & 0xFF;
                pCoder.IndexOfValue[victimValue] = (byte) index;
                pCoder.IndexOfValue[newByte & 0xFF] = (byte) victimIndex;
                pCoder.ValueOfIndex[victimIndex] = newByte;
                pCoder.ValueOfIndex[index] = (byte) victimValue;
                rawDataPos++;
                if (rawDataPos < rawDataSectionEndPos) {
                    state = NEXT_BYTE;
                } else {
                    nrOfPendingStringBits = 0;
                    state = END_OF_SECTION;
                }
            }
        }
    } 
    
    /**
     * Estimates whether input is worth compressing from how far apart repeats of each byte value
     * are. Inputs under 350 bytes count as compressible. Otherwise the first 128 bytes only record
     * positions, and for most of the rest each byte adds the distance back to its last occurrence;
     * the result is true when the average is under 190. A repeating 4-byte pattern averages about
     * 4, uniformly random bytes about 256.
     */
    boolean DataLooksCompressible(byte[] pInput, int inputPos, int inputLength) {
        // the last position at which each byte value was seen
        int[] prevOccurrence = new int[256];
        int value;
        if (inputLength >= 350) {
            for (int i = 0; i < 256; i++) {
                // Seeds lie behind every real position, which starts at 256, so a value not yet
                // seen counts as far away.
                prevOccurrence[i] = i;
            }
            int currentOccurrence = 256;
            int endOfFirstPart = 384;
            // The second loop runs until position inputLength + 252, four bytes per step, so about
            // inputLength - 4 bytes are read in all; the last step can pass the bound by up to
            // three and still stays inside the input.
            int endOfSecondPart = inputLength + 252;
            
            // the first 128 bytes only fill the table
            while (currentOccurrence < endOfFirstPart) {
                value = pInput[inputPos++] & 0xFF;
                prevOccurrence[value] = currentOccurrence++;
                value = pInput[inputPos++] & 0xFF;
                prevOccurrence[value] = currentOccurrence++;
                value = pInput[inputPos++] & 0xFF;
                prevOccurrence[value] = currentOccurrence++;
                value = pInput[inputPos++] & 0xFF;
                prevOccurrence[value] = currentOccurrence++;
            }
            
            int totalDistance = 0;
            int startOccurrence = currentOccurrence;
            while (currentOccurrence < endOfSecondPart) {
                value = pInput[inputPos++] & 0xFF;
                // Each byte subtracts its previous position now; adding the sum of the current
                // positions at the end yields the total distance.
                totalDistance -= prevOccurrence[value];
                prevOccurrence[value] = currentOccurrence++;
                value = pInput[inputPos++] & 0xFF;
                totalDistance -= prevOccurrence[value];
                prevOccurrence[value] = currentOccurrence++;
                value = pInput[inputPos++] & 0xFF;
                totalDistance -= prevOccurrence[value];
                prevOccurrence[value] = currentOccurrence++;
                value = pInput[inputPos++] & 0xFF;
                totalDistance -= prevOccurrence[value];
                prevOccurrence[value] = currentOccurrence++;
            }
            // The sum of the positions from startOccurrence on is taken as (start + end) × count /
            // 2 and added to totalDistance before dividing by the count.
            int totalOccurrences = currentOccurrence - startOccurrence;
            // average distance to the previous occurrence of the same byte value
            return (totalDistance + ((startOccurrence + currentOccurrence) * totalOccurrences >> 1)) / totalOccurrences
                    < 190;
        }            
            
        return true;
        
    }

    /**
     * True once V3FinishInitialization has succeeded.
     */
    boolean getFullyInitialized() {
        return this.redexData_FullyInitialized;
    }
    
    /**
     * Read at every cache object command and continuation, so an object already being parsed by
     * type switches to block parsing in its next call.
     */
    void setUseLightweightObjectParsing(boolean useLightweightObjectParsing) {
        this.redexData_UseLightweightObjectParsing = useLightweightObjectParsing;
    }
    
    /**
     * Returns the current lightweight parsing flag.
     */
    boolean setUseLightweightObjectParsing() {
        return this.redexData_UseLightweightObjectParsing;
    }
    
    
}
