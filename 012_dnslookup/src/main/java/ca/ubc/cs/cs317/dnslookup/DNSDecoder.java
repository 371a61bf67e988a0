package ca.ubc.cs.cs317.dnslookup;

import ca.ubc.cs.cs317.dnslookup.exception.DNSDecodeException;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * decodes DNS response packet
 */
public class DNSDecoder {

    /**
     * Placeholder text stored for record types whose data is not parsed into a name or address.
     */
    private final String TEXT_RESULT_FOR_UNSUPPORTED_TYPE = "----";

    // contains bytes sent as a response by DNS server
    private byte[] data;

    private int transactionId;
    private boolean isAuthoritative;
    private int numQuestion;
    private int numAnswer;
    private int numAuthority;
    private int numAdditional;

    /**
     * Shared read cursor into data. Every read advances it, so the header, question and record
     * sections must be read strictly in wire order.
     */
    private int offset = 0;

    // compression pointers within the name being decoded must refer to a position before this one
    private int pointerLimit = 0;

    private List<Map.Entry<ResourceRecord, Integer>> answers = new ArrayList<>();
    private List<Map.Entry<ResourceRecord, Integer>> nameServers = new ArrayList<>();
    private List<Map.Entry<ResourceRecord, Integer>> additionals = new ArrayList<>();

    /**
     * Initializes a DNSDecoder
     * @param packet response packet received from the DNS server
     */
    public DNSDecoder(DatagramPacket packet) {
        this.data = packet.getData();
    }

    /**
     * Decodes DNS response packet
     * Extract name results and addresses from the server into results
     */
    public void decode(int encodedTransactionId) throws UnknownHostException, DNSDecodeException {
        // The header is read in wire order: the ID, then the flags, then four 16-bit counts.
        transactionId = getNextTwoBytesAsInt();

        // The ID must equal the one that was sent. A mismatch means this packet does not answer
        // that query.
        if(transactionId != encodedTransactionId) {
            throw new DNSDecodeException("Transaction ID does not match with the request");
        }

        decodeFlag();

        numQuestion = getNextTwoBytesAsInt();
        numAnswer = getNextTwoBytesAsInt();
        numAuthority = getNextTwoBytesAsInt();
        numAdditional = getNextTwoBytesAsInt();

        // Sections are decoded in the order they appear. Each loop reads exactly as many records
        // as its header count says.
        decodeQuestion();
        decodeAnswers();
        decodeAuthoritativeAnswers();
        decodeAdditionalAnswers();

    }

    public int getTransactionId() {
        return transactionId;
    }

    public boolean isAuthoritative() {
        return isAuthoritative;
    }

    public List<Map.Entry<ResourceRecord, Integer>> getAnswers() {
        return answers;
    }

    public List<Map.Entry<ResourceRecord, Integer>> getNameServers() {
        return nameServers;
    }

    public List<Map.Entry<ResourceRecord, Integer>> getAdditionals() {
        return additionals;
    }

    public int getNumAnswer() {
        return numAnswer;
    }

    public int getNumAuthority() {
        return numAuthority;
    }

    public int getNumAdditional() {
        return numAdditional;
    }

    /**
     * Throws for non-responses, truncated replies, and response codes 3 and 5. Every other
     * response code is accepted.
     */
    private void decodeFlag() throws DNSDecodeException {
        // read next two bytes as flags
        byte[] flag = getNextTwoBytes();

        // check first bit (most significant bit) is response (1) or not (0)
        boolean isResponse = (flag[0] & 0x80) != 0;
        if(!isResponse) {
            throw new DNSDecodeException("received a non-response DNS packet");
        }

        // check fifth bit (counts from 0) if authoritative answer (1) or not (0)
        isAuthoritative = (flag[0] & 0x04) != 0;

        // check sixth bit (counts from 0) if truncated (1) or not (0)
        boolean isTruncated = (flag[0] & 0x02) != 0;
        if (isTruncated) {
            throw new DNSDecodeException("received truncated DNS response");
        }

        // last four bits of the second byte is response code
        int rCode = (flag[1] & 0xF);
        switch(rCode) {
            case 3:
                throw new DNSDecodeException("received DNS response with Name Error flag on");
            case 5:
                throw new DNSDecodeException("received DNS response with Refusal flag on");
            default: break;
        }

    }

    /**
     * Reads one question entry only to move the offset past it. The values are not kept.
     */
    private void decodeQuestion() {
        String qName = decodeName();
        int qType = getNextTwoBytesAsInt();
        int qClass = getNextTwoBytesAsInt();
    }

    private String decodeName() {
        // Pointers inside this name may only refer to positions before the place where the name
        // starts.
        pointerLimit = offset;
        return decodeNameHelper(null);
    }

    /**
     * helper method for decodeName
     * @param acc accumulator - contains previously extracted sections of text
     *            extracted from packet
     * @return the dot-separated name, or acc if no further labels follow
     */
    private String decodeNameHelper(String acc) {
        // Peek first, so that a byte starting a two-byte pointer is not consumed as a label
        // length.
        if (isCompressed(checkNextByteAsInt())) {
            int compressionData = getNextTwoBytesAsInt();
            int pointerOffset = decodePointerOffset(compressionData);

            // a pointer refers to a name that occurs earlier in the packet
            if (pointerOffset >= pointerLimit) {
                throw new IndexOutOfBoundsException("compression pointer does not refer to an earlier name");
            }

            // load current offset, update offset for pointer
            int currentOffset = offset;
            int currentLimit = pointerLimit;
            offset = pointerOffset;
            // The limit moves to the pointer target, so every further jump goes strictly backward.
            // This bounds the chain and rules out pointer loops.
            pointerLimit = pointerOffset;

            // name pointed by the pointer on offset
            String result = decodeNameHelper(acc);

            // recover offset
            offset = currentOffset;
            pointerLimit = currentLimit;
            // A pointer always ends a name, so nothing after the two pointer bytes belongs to this
            // name.
            return result;
        }

        int lengthToRead = getNextByteAsInt();
        // A name made of only the zero byte yields null, because acc starts as null.
        if (lengthToRead == 0) {
            return acc; // recursion reached to the end
        }

        // contains a section of the text extracted from this iteration
        String result = new String(getNextBytesWithLength(lengthToRead));

        // recurse until the sequence reaches to 0 length
        // accumulate results with '.' separator in between
        return decodeNameHelper(acc == null ? result : acc + "." + result);
    }

    /**
     * Decodes pointer data and returns offset pointed by the pointer
     * @param nextTwoBytesAsInt the two pointer bytes read as an int
     * @return offset pointed by the pointer
     */
    private int decodePointerOffset(int nextTwoBytesAsInt) {
        // Keeps the low 14 bits. For example, 0xC00C gives 12, the first byte after the header.
        return nextTwoBytesAsInt & 0x3FFF;
    }

    private void decodeAnswers() throws UnknownHostException, DNSDecodeException {
        for(int i = 0; i < numAnswer; i++) {
            answers.add(decodeResource());
        }
    }

    private void decodeAuthoritativeAnswers() throws UnknownHostException, DNSDecodeException {
        for(int i = 0; i < numAuthority; i++) {
            nameServers.add(decodeResource());
        }
    }

    private void decodeAdditionalAnswers() throws UnknownHostException, DNSDecodeException {
        for(int i = 0; i < numAdditional; i++) {
            additionals.add(decodeResource());
        }

    }

    /**
     * Decode a single answer, authority or additional resource record
     */
    private Map.Entry<ResourceRecord, Integer> decodeResource() throws UnknownHostException, DNSDecodeException {
        // name the resource record belongs to
        String name = decodeName();

        // DNS type & class
        int rawTypeCode = getNextTwoBytesAsInt();
        RecordType type = RecordType.getByCode(rawTypeCode);
        int qClass = getNextTwoBytesAsInt();

        // time the resource record to live
        long ttl = getNextFourBytesAsLong();

        int dataLength = getNextTwoBytesAsInt();

        // result text for cache
        String textResult = TEXT_RESULT_FOR_UNSUPPORTED_TYPE;

        ResourceRecord record;

        switch (type) {
            // returned address is an InetAddress
            case A:
            case AAAA:
                // Accepts only 4 or 16 bytes. Any other dataLength makes getByAddress throw
                // UnknownHostException.
                InetAddress inetResult = InetAddress.getByAddress(getNextBytesWithLength(dataLength));
                record =  new ResourceRecord(name, type, ttl, inetResult);
                break;

            // returned address is a name
            case NS:
            case CNAME:
                // The data of NS and CNAME records is a single name, so decodeName consumes it.
                // Execution then falls through to build the record from that name.
                textResult = decodeName();
            case SOA: // SOA handles the same way as name types that does not return text result
            case MX: // MX handles the same way as name types that does not return text result
            case OTHER:
                // The data of other types is skipped by dataLength, so the next record starts at
                // the right offset.
                if (type != RecordType.NS && type != RecordType.CNAME) { // no need to read for NS & CNAME
                    getNextBytesWithLength(dataLength);
                }
                record =  new ResourceRecord(name, type, ttl, textResult);
                break;
            default:
                // unexpected type
                throw new DNSDecodeException("FATAL: Unexpected record type is returned which should never be received");
        }

        // Every decoded record, from any section, is also added to the shared cache.
        DNSCache.getInstance().addResult(record);
        // The record is paired with the numeric type code exactly as received.
        return new AbstractMap.SimpleEntry<>(record, rawTypeCode);
    }

    /**
     * Check if the offset & subsequent bytes are compressed
     * @param byteAsInt byte at the current offset
     * @return true if the two top bits mark a compression pointer
     */
    private boolean isCompressed(int byteAsInt) {
        // True when the top two bits are 11, i.e. for byte values 0xC0 and above.
        return (byteAsInt & 0xff) >>> 6 == 3;
    }

    /**
     * Returns next two bytes from the packet offset, and increase offset by 2
     */
    private byte[] getNextTwoBytes() {
        return getNextBytesWithLength(2);
    }

    /**
     * Returns next two bytes as integer from the packet offset, and increase offset by 2
     */
    private int getNextTwoBytesAsInt() {
        // read next two bytes
        byte[] intBytes = getNextTwoBytes();

        // convert two bytes into int
        return (intBytes[0] & 0xFF) << 8 | (intBytes[1] & 0xFF);
    }

    /**
     * Returns next one byte as integer from the packet offset, and increase offset by 1
     */
    private int getNextByteAsInt() {
        byte intByte = getNextBytesWithLength(1)[0];
        return  intByte & 0xFF;
    }

    /**
     * Returns next four bytes as long from the packet offset, and increase offset by 4
     */
    private long getNextFourBytesAsLong() {
        // read next four bytes
        byte[] longBytes = getNextBytesWithLength(4);

        // convert four bytes into long
        return (longBytes[0] & 0xFFL) << 24
                | (longBytes[1] & 0xFF ) << 16
                | (longBytes[2] & 0xFF ) << 8
                | (longBytes[3] & 0xFF);
    }

    /**
     * Returns next bytes with given length from the packet offset, and increase offset by length
     * @param length number of bytes to read
     * @return the bytes read
     */
    private byte[] getNextBytesWithLength(int length) {
        // allocate x number of bytes
        ByteBuffer dataBuffer = ByteBuffer.allocate(length);

        // read next x bytes to data buffer
        dataBuffer.put(data, offset, length);
        // Offset moves only after the copy succeeds. If fewer than length bytes remain, put throws
        // and the offset is left unchanged.
        offset += length; // increase offset

        return dataBuffer.array(); // get byte array
    }

    /**
     * Read next one byte as int from the offset without increasing the offset
     */
    private int checkNextByteAsInt() {
        // Throws ArrayIndexOutOfBoundsException when offset is past the end of data.
        return data[offset] & 0xFF;
    }
}
