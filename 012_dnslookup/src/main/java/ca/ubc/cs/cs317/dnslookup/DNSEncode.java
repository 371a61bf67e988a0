package ca.ubc.cs.cs317.dnslookup;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Encode DNS packet
 */
public class DNSEncode {

    private static Random random = new SecureRandom();

    public DNSNode node;
    public ByteBuffer byteBuffer;
    private byte[] transactionId = new byte[2];
    private byte DEFAULT_BYTE_VAL_0 = (byte)0;
    private byte DEFAULT_BYTE_VAL_1 = (byte)1;


    public DNSEncode(DNSNode node) {
        this.node = node;
        // Each instance gets a random 16-bit ID, which decode compares against the response.
        this.random.nextBytes(this.transactionId);
    }

    public byte[] getDNSHeader() {
        // Built once, so repeated calls return the same bytes with the same ID.
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.allocate(12 + getLengthOfQuestion(node)); // 12 byte fixed DNS message header plus the question section
            createQueryHeader();
        }

        return byteBuffer.array();
    }

    public void createQueryHeader() {
        byteBuffer.put(transactionId);

        // Flag bytes are both zero, so this is a standard query without recursion desired. The
        // next two bytes set the question count to 1.
        byteBuffer.put(DEFAULT_BYTE_VAL_0);
        byteBuffer.put(DEFAULT_BYTE_VAL_0);
        byteBuffer.put(DEFAULT_BYTE_VAL_0);
        byteBuffer.put(DEFAULT_BYTE_VAL_1);

        // The buffer from allocate is zero-filled, so the three skipped counts stay 0.
        byteBuffer.position(byteBuffer.position() + 6); // reserving three 2-byte spaces for answer, nameserver, additional
        createQuestion();
    }


    // Questions has to be the last thing before sending packet
    public void createQuestion() {
        // Each label is written as a length byte followed by its ASCII bytes.
        String[] domain = node.getHostName().split("\\.");
        for (int i = 0; i < domain.length; i++ ) {
            int len = domain[i].length();
            byteBuffer.put((byte)len);

            byte[] s = domain[i].getBytes(StandardCharsets.US_ASCII);
            byteBuffer.put(s);
        }
        byteBuffer.put(DEFAULT_BYTE_VAL_0);

        // The type code is written big-endian, high byte first.
        byte[] qType = {(byte)(node.getType().getCode() >>> 8), (byte)(node.getType().getCode())};
        byteBuffer.put(qType);

        // question class IN (0x0001)
        byteBuffer.put(DEFAULT_BYTE_VAL_0);
        byteBuffer.put(DEFAULT_BYTE_VAL_1);
    }

    // get length of the question section for the node's host name
    static int getLengthOfQuestion(DNSNode node) {
        String[] s = node.getHostName().split("\\.");
        int qNameLength = 1; // ending 00 byte
        for (int i = 0; i < s.length; i++) {
            qNameLength += s[i].length()+1; //length of words
        }
        qNameLength += 4; // 2 bytes for type and 2 bytes for class
        return qNameLength;
    }

    public int getTransactionId() {
        // Returns the ID as an unsigned value from 0 to 65535, read the same way decode reads it.
        return (transactionId[0] & 0xFF) << 8 | (transactionId[1] & 0xFF);
    }
}
