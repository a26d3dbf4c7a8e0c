/*
 * Pins, with plain JUnit assertions and no Android runner, the helpers the pen code relies on:
 * device name and address filters, pen serial text, the package-fed input stream, response status
 * decoding, the OBEX session loop, string replacement and the byte layout of outgoing commands.
 * Each test builds its inputs in memory, calls the helper directly and compares the result with
 * literal expected values, so the tests share no state. The OBEX test plays the pen's side from a
 * ByteArrayInputStream and collects the app's replies in a ByteArrayOutputStream. It then checks
 * both what the listener received and the exact bytes written back.
 */
package com.milador.liveforms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milador.live.bluetooth.connection.command.Command;
import com.milador.live.bluetooth.connection.command.PenData;
import com.milador.live.bluetooth.connection.command.PenSerial;
import com.milador.live.bluetooth.connection.command.Response;
import com.milador.live.bluetooth.connection.command.StringReplacer;
import com.milador.live.pen.state.BluetoothUtils;
import com.milador.live.penaccess.client.IPenData;
import com.milador.live.penaccess.client.PenInputStream;
import com.milador.live.protocol.session.ObexProtocol;
import com.milador.live.protocol.session.PenCommands;
import com.milador.liveforms.milador.PenAccessListener;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules the pen jobs rest on: device filters, serial numbers, the pen protocols' packets. */
public class PenRulesTest {

    @Test
    public void devicesPassTheFiltersByNameOrAddress() {
        // Names are matched case-sensitively: "Pen 42" passes while "pen 42" below does not, and a
        // null name gives false instead of throwing.
        assertTrue(BluetoothUtils.isSupportedName("DP-201 Anna"));
        assertTrue(BluetoothUtils.isSupportedName("Pen 42"));
        assertFalse(BluetoothUtils.isSupportedName("pen 42"));
        assertFalse(BluetoothUtils.isSupportedName(null));
        // The first address passes and the second, whose first three octets differ, is refused.
        assertTrue(BluetoothUtils.isMiladorAddress("00:07:cf:11:22:33"));
        assertFalse(BluetoothUtils.isMiladorAddress("00:11:22:33:44:55"));
        // A two-octet string makes the address check throw StringIndexOutOfBoundsException instead
        // of returning false, so callers must hand it a full address.
        try {
            BluetoothUtils.isMiladorAddress("00:07");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
        // A value that fits in 48 bits comes out as upper-case, colon-separated octets, but -1,
        // all 64 bits set, is expected as 16 lower-case hex digits with no colons.
        assertEquals("00:07:CF:11:22:33", BluetoothUtils.formatAddress(0x0007CF112233L));
        assertEquals("ffffffffffffffff", BluetoothUtils.formatAddress(-1));
    }

    @Test
    public void penSerialsAreBase30WithACheckAndRefuseIdsOutOfRange() {
        // Here both 32-bit halves of the id are 1, and the expected text is three dash-separated
        // groups of three letters followed by a two-character group.
        assertEquals("AAB-AAA-AAB-D7", new PenSerial((1L << 32) + 1).toString());
        // Each of these must raise NumberFormatException: 0 and 1 have a zero upper half, 27000
        // (30 cubed) sits in the upper half, and 729000000 (30 to the sixth) sits in the lower
        // half.
        for (long id : new long[] { 0, 1, (27000L << 32) + 1, (1L << 32) + 729000000 }) {
            try {
                new PenSerial(id);
                fail("accepted " + id);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void penInputStreamReadsItsPackagesInOrder() {
        PenInputStream stream = new PenInputStream();
        // Packages are queued whole, and the empty one in the middle adds nothing: read() goes on
        // to the next package without reporting an end.
        stream.addPackage(new byte[] { 1, (byte) 0xff });
        stream.addPackage(new byte[0]);
        stream.addPackage(new byte[] { 3 });
        assertEquals(1, stream.read());
        assertEquals(0xff, stream.read()); // a data byte, not the end
        assertEquals(3, stream.read());
        assertEquals(-1, stream.read());
        assertEquals(3, stream.available()); // the size announced, not what is left
        // reset() rewinds to the first byte of the first package, so the bulk read below sees all
        // three bytes again.
        stream.reset();
        byte[] all = new byte[5];
        // read(byte[]) returns the count actually copied, 3, and leaves the two spare slots at
        // zero.
        assertEquals(3, stream.read(all));
        assertArrayEquals(new byte[] { 1, (byte) 0xff, 3, 0, 0 }, all);
        assertEquals(-1, stream.read(all));
        // Once the stream is exhausted, the offset form also reports -1 rather than 0.
        assertEquals(-1, stream.read(all, 1, 4));
        // The int form adds to the size that available() reports: 3 bytes held plus 10 gives 13.
        stream.addPackage(10);
        assertEquals(13, stream.available());

        PenInputStream json = new PenInputStream();
        // The trailing NUL is dropped by toJSONArray, leaving only the JSON text.
        json.addPackage("{\"a\":1}\0".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", new String(json.toJSONArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void responsesCarryTheirStatusByte() {
        // For command 6 a zero status byte means no error, so getError returns null; non-zero
        // codes map to fixed texts, and an unmapped code such as 0xff maps to "Unknown".
        assertNull(error(6, 0x00));
        assertEquals("Object not found", error(6, 0x04));
        // Command 4 decodes a status too, so the table is not tied to command 6 alone.
        assertEquals("Object refused", error(4, 0x09));
        assertEquals("Unknown", error(6, 0xff));
        // For these command codes getError returns null; only codes 4 and 6 are shown decoding a
        // status.
        for (int command : new int[] { 0, 1, 2, 5, 7 }) {
            assertNull(new Response(command, 0).getError()); // no status byte
        }

        // The pen's user abort ends a cancelled transfer as cancelled, any other error as failed.
        List<String> told = new ArrayList<>();
        // The told list is shared by both passes, so the order in the expected list also checks
        // that status 0x01 is handled before 0x02.
        for (int status : new int[] { 0x01, 0x02 }) {
            Response response = new Response(6, 1);
            response.setData(new byte[] { (byte) status });
            PenData data = new PenData(null);
            data.addDataListener(new IPenData.IPenDataListener() {
                public void handleDataRetrieved() { told.add("retrieved"); }
                public void handleDataRetrievalCancelled() { told.add("cancelled"); }
                public void handleDataRetrievalFailure(Exception error) { told.add("failed " + error); }
                public void handleProgressChange(int progressPct) { }
                public void handleSizeHint(long sizeHint) { }
                public void handleDataDeleted() { }
            });
            // finishCancel receives whatever getError produced for the status, and that value
            // alone decides which listener callback fires.
            data.finishCancel(response.getError());
        }
        // The failure entry carries the exception's toString, "Generic error", for status 0x02.
        assertEquals(List.of("cancelled", "failed Generic error"), told);
    }

    /** A DP-201 session over OBEX: packets the app does not handle are skipped whole. */
    @Test
    public void obexSkipsUnhandledPacketsAndAnswersTheDisconnect() throws Exception {
        ByteArrayInputStream pen = new ByteArrayInputStream(new byte[] {
                (byte) 0x85, 0x00, 0x05, 0x01, 0x02, // unhandled (set path) before the connect
                (byte) 0x80, 0x00, 0x07, 0x10, 0x00, 0x04, 0x00, // connect
                (byte) 0x82, 0x00, 0x0b, 0x49, 0x00, 0x08, 'a', 'b', 'c', 'd', 'e', // put, final, with the body's end
                (byte) 0x85, 0x00, 0x04, 0x09, // unhandled after the put
                (byte) 0x81, 0x00, 0x03, // disconnect
                0x00 });
        ByteArrayOutputStream app = new ByteArrayOutputStream();
        List<IPenData> received = new ArrayList<>();
        // The assertions below rely on connect having read the whole stream and written every
        // answer by the time it returns.
        new ObexProtocol().connect(new PenAccessListener() {
            @Override
            public void handleData(IPenData data) {
                received.add(data);
            }
        }, pen, app);

        // The put's body reaches the listener as one PenData whose stream holds exactly "abcde".
        assertEquals("abcde", new String(((PenData) received.get(0)).getStream().toArray(), StandardCharsets.US_ASCII));
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        answers.write(PenCommands.connectSuccess);
        answers.write(new byte[] { (byte) 0xa0, 0x00, 0x03 }); // success, for the disconnect
        // The app must write exactly the connect answer followed by the disconnect answer, so in
        // this session no other packet, the put included, gets a reply of its own.
        assertArrayEquals(answers.toByteArray(), app.toByteArray());
    }

    /**
     * Builds a response for the command that carries a single status byte, and returns the error's
     * toString, or null when getError finds none.
     */
    private static String error(int command, int status) {
        Response response = new Response(command, 1);
        response.setData(new byte[] { (byte) status });
        Exception error = response.getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void stringReplacerReplacesLeftToRightWithoutOverlap() {
        // Matching restarts after each replacement: "aa" at the start becomes "b", and the lone
        // "a" left cannot match, giving "ba".
        assertEquals("ba", StringReplacer.replace("aaa", "aa", "b"));
        // The inserted text is not scanned again, so replacing "@" with "@@" doubles each one once
        // and stops.
        assertEquals("x@@y", StringReplacer.replace("x@y", "@", "@@"));
        assertNull(StringReplacer.replace(null, "@", "x"));
        // An empty search string returns the input unchanged instead of inserting between
        // characters.
        assertEquals("x@y", StringReplacer.replace("x@y", "", "z"));
    }

    @Test
    public void commandPacketsHaveTheirLayout() {
        byte[] name = "info.json".getBytes(StandardCharsets.UTF_8);
        byte[] info = Command.getInfoCommand();
        // The info command is a 3-byte header, one byte, the 9-byte name and a closing zero: 3 + 1
        // + 9 + 1 = 14 bytes.
        assertEquals(3 + 1 + name.length + 1, info.length);
        // The third header byte is the name length plus 2, here 9 + 2 = 11, and the name starts at
        // index 4.
        assertArrayEquals(new byte[] { 0x02, 0x00, (byte) (name.length + 2), 0x00, 'i' }, java.util.Arrays.copyOf(info, 5));
        assertEquals(0x00, info[info.length - 1]);
        // Only byte 3 is checked here: it tells the delete and put commands apart from info, whose
        // byte 3 is 0x00.
        assertEquals(0x02, Command.getDeleteStrokesCommand()[3]);
        assertEquals(0x01, Command.putFileCommand("display.bin")[3]);
        assertArrayEquals(new byte[] { 0x05, 0x01, 0x00, 7 }, java.util.Arrays.copyOf(
                Command.dataChunkCommand(filled(300, (byte) 7), 10, 256), 4));
        // Setting commands are plain UTF-8 JSON objects with no binary header in front.
        assertEquals("{\"name\":\"Anna\"}", new String(Command.putPenNameCommand("Anna"), StandardCharsets.UTF_8));
        assertEquals("{\"disconnectTime\":60}", new String(Command.putDisconnectTimeCommand(60), StandardCharsets.UTF_8));
    }

    /**
     * Returns a new array of the given size with every element set to value.
     */
    private static byte[] filled(int size, byte value) {
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, value);
        return bytes;
    }
}
