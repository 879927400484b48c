/*
 * Holds either outgoing data, written through writeInt/writeByte into a buffer and dataStream that
 * the caller assigns, or a copied byte range made by parse and read back in order. The reading
 * flag decides which side toBytes returns. Stream errors are swallowed: a failed write is dropped
 * and a failed read returns 0 or false.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A two-way data stream: written into buffer/dataStream, or parsed from bytes and read back.
 */
public final class ResourceData {
    public ByteArrayOutputStream buffer;
    public DataOutputStream dataStream;
    public boolean reading;
    private byte[] bytes;
    private DataInputStream input;

    public static ResourceData parse(byte[] data, int offset, int length) {
        ResourceData res = new ResourceData();
        res.bytes = new byte[length];
        // The range is copied, so later changes to data do not reach this reader.
        System.arraycopy(data, offset, res.bytes, 0, length);
        res.input = new DataInputStream(new ByteArrayInputStream(res.bytes));
        res.reading = true;
        return res;
    }

    public byte[] toBytes() {
        // In write mode buffer must already be assigned, since nothing here creates it.
        return reading ? bytes : buffer.toByteArray();
    }

    public void writeInt(int v) {
        try {
            dataStream.writeInt(v);
        } catch (IOException e) {
        }
    }

    public void writeByte(int v) {
        try {
            dataStream.writeByte(v);
        } catch (IOException e) {
        }
    }

    public int readInt() {
        try {
            return input.readInt();
        } catch (IOException e) {
            // Reading past the end also lands here, so short data reads as zeros instead of
            // failing.
            return 0;
        }
    }

    public byte readByte() {
        try {
            return input.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public boolean readBoolean() {
        try {
            return input.readBoolean();
        } catch (IOException e) {
            return false;
        }
    }
}
