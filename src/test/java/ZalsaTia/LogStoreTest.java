/*
 * Exercises LogStore_2 on sample store files from a shared directory: header fields, the records
 * listed under "records", and the messages yielded by messages(), each viewed through LogStoreMap.
 * Stores are read by path or from a ByteBuffer. Copies of the plain store with single bytes
 * changed, or cut short, must fail in the constructor with the format or checksum exception.
 */
package ZalsaTia;

import static org.junit.jupiter.api.Assertions.*;

import ZalsaTia.LogStore.LGSChecksumException;
import ZalsaTia.LogStore.LGSFormatException;
import clojure.lang.Keyword;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LogStoreTest {

    /**
     * The path is relative, so it resolves against the test run's working directory.
     */
    static final String STORES = "../shared/logstores/";

    static Keyword kw(String name) {
        return Keyword.intern(name);
    }

    /**
     * Casts the store's "records" value to a List and wraps each raw record so its fields can be
     * read by string name.
     */
    static List<LogStoreMap> records(LogStore_2 store) {
        var out = new ArrayList<LogStoreMap>();
        for (Object r : (List<?>) store.get("records"))
            out.add(new LogStoreMap(r));
        return out;
    }

    /**
     * Keeps only each message's MESSAGE value, in the order messages() yields them.
     */
    static List<Object> texts(LogStore_2 store) {
        var out = new ArrayList<Object>();
        for (Object m : store.messages())
            out.add(new LogStoreMap(m).get("MESSAGE"));
        return out;
    }

    @Test
    void readsPlainStoreByFileName() {
        var store = new LogStore_2(STORES + "plain.store");
        assertEquals("SHA1", store.get("hash-algo"));
        assertEquals("AES-128-CBC", store.get("crypt-algo"));
        assertEquals("68c46e84d76d2e7e686e5158bf598909abd4e45b", store.get("file-mac"));
        assertFalse(store.containsKey("x509"));

        var records = records(store);
        assertEquals(1, records.size());
        var chunk = records.get(0);
        assertEquals(kw("chunk"), chunk.get("type"));
        assertEquals(Set.of(kw("hash")), chunk.get("flags"));
        // Chunk 0 spans ids 1 to 3, which matches the three texts checked below.
        assertEquals(List.of(0L, 1L, 3L), List.of(chunk.get("chunk-id"), chunk.get("first-id"), chunk.get("last-id")));
        assertEquals(Instant.parse("2026-12-01T10:00:01.250Z"), chunk.get("start-time"));
        assertEquals(Instant.parse("2026-12-01T10:00:03.750Z"), chunk.get("end-time"));
        assertEquals(store.get("file-mac"), chunk.get("file-mac"));
        assertEquals("8d48b509fc005ad64ea15bb8a46293e9a98c4e0a", chunk.get("chunk-mac"));

        // Each text keeps its trailing newline, and non-ASCII characters arrive decoded.
        assertEquals(List.of("Dec  1 10:00:01 alpha First message.\n",
                             "Dec  1 10:00:02 beta Second message, with \u00fcn\u00efcode.\n",
                             "Dec  1 10:00:03 gamma Third.\n"), texts(store));
    }

    @Test
    void readsMultiStoreFromByteBuffer() throws Exception {
        var store = new LogStore_2(ByteBuffer.wrap(Files.readAllBytes(Path.of(STORES + "multi.store"))));
        assertEquals("SHA256", store.get("hash-algo"));
        var records = records(store);
        var types = new ArrayList<Object>();
        for (var r : records)
            types.add(r.get("type"));
        // A timestamp record between the two chunks refers to chunk 0.
        assertEquals(List.of(kw("chunk"), kw("timestamp"), kw("chunk")), types);
        assertEquals(Set.of(kw("compressed"), kw("hash")), records.get(2).get("flags"));
        assertEquals(0L, records.get(1).get("chunk-id"));
        assertEquals(List.of("Dec  1 10:00:04 alpha one\n", "Dec  1 10:00:05 alpha two\n",
                             "Dec  1 10:00:06 beta three\n", "Dec  1 10:00:07 beta four\n",
                             "Dec  1 10:00:08 beta five\n"), texts(store));
    }

    @Test
    void encryptedStoreGivesNoMessages() {
        // The store still exposes its x509 bytes and an xfrm-info record with a master key, but
        // messages() yields none.
        var store = new LogStore_2(STORES + "encrypted.store");
        assertEquals(96, ((byte[]) store.get("x509")).length);
        var records = records(store);
        assertEquals(kw("xfrm-info"), records.get(0).get("type"));
        assertEquals(128, ((byte[]) records.get(0).get("master-key")).length);
        assertEquals(Set.of(kw("compressed"), kw("encrypted"), kw("serialized"), kw("hmac")),
                     records.get(1).get("flags"));
        assertFalse(store.messages().iterator().hasNext());
    }

    /**
     * Returns the class of the exception thrown while parsing, or null if the bytes parse.
     */
    static Class<?> failure(byte[] bytes) {
        try {
            new LogStore_2(ByteBuffer.wrap(bytes));
            return null;
        } catch (Exception e) {
            return e.getClass();
        }
    }

    @Test
    void damagedStoresAreRefused() throws Exception {
        byte[] plain = Files.readAllBytes(Path.of(STORES + "plain.store"));
        // The big-endian int at offset 4, plus 4, gives the offset the test uses as the first
        // record's start. A stored 200 would put it at byte 204.
        int record = 4 + ByteBuffer.wrap(plain).getInt(4);

        byte[] b = plain.clone(); b[3] = '9';
        assertEquals(LGSFormatException.class, failure(b), "magic");
        b = plain.clone(); b[11] = 1;
        assertEquals(LGSFormatException.class, failure(b), "header flags");
        // Bytes record+4 and record+5 serve as the record's type and flags. Type 7 is unknown, and
        // type 3 may not carry flags.
        b = plain.clone(); b[record + 4] = 7;
        assertEquals(LGSFormatException.class, failure(b), "record type");
        b = plain.clone(); b[record + 4] = 3; b[record + 5] = 1;
        assertEquals(LGSFormatException.class, failure(b), "flags on a record that is not a chunk");
        b = plain.clone(); b[record + 5] = 4;
        assertEquals(LGSFormatException.class, failure(b), "broken chunk");
        // A cut at 150 bytes falls inside the header, while dropping the last byte cuts the final
        // record.
        assertEquals(LGSFormatException.class, failure(java.util.Arrays.copyOf(plain, 150)), "cut in the header");
        assertEquals(LGSFormatException.class, failure(java.util.Arrays.copyOf(plain, plain.length - 1)), "cut in a record");
        // Changing one data byte must pass the format checks but fail as a checksum mismatch.
        b = plain.clone(); b[record + 60]++;
        assertEquals(LGSChecksumException.class, failure(b), "changed data");
    }

    @Test
    void decodesSerializedMessages() throws Exception {
        var messages = new ArrayList<LogStoreMap>();
        for (Object m : new LogStore_2(STORES + "serialized.store").messages())
            messages.add(new LogStoreMap(m));
        assertEquals(2, messages.size());

        // Fields come back typed: facility and severity as keywords, tags as a list, and
        // timestamps as OffsetDateTime. The socket is a keyword-keyed map holding an InetAddress
        // and a long port. Unset fields such as MSGID are absent keys.
        var first = messages.get(0);
        assertEquals("User alice logged in from 10.20.0.99", first.get("MESSAGE"));
        assertEquals("alpha.example", first.get("HOST"));
        assertEquals("10.20.0.26", first.get("HOST_FROM"));
        assertEquals("sshd[4711]: ", first.get("LEGACY_MSGHDR"));
        assertFalse(first.containsKey("MSGID"));
        assertEquals("0", first.get(".SDATA.timeQuality.isSynced"));
        assertEquals("system", first.get("classifier.class"));
        assertEquals("alice", first.get("usracct.username"));
        assertEquals(kw("user"), first.get("FACILITY"));
        assertEquals(kw("notice"), first.get("SEVERITY"));
        assertEquals(List.of("s_tcp", ".source.s_net"), first.get("TAGS"));
        assertEquals(OffsetDateTime.parse("2026-12-01T11:00:09.250+01:00"), first.get("TIMESTAMP"));
        assertEquals(OffsetDateTime.parse("2026-12-01T11:00:10.500+01:00"), first.get("RECV_TIMESTAMP"));
        assertEquals(Map.of(kw("family"), kw("inet4"), kw("address"), InetAddress.getByName("10.20.0.26"),
                            kw("port"), 26345L), first.get("SOCKET"));
        assertEquals(42L, first.get("RCPTID"));

        var second = messages.get(1);
        assertEquals(Set.of("HOST", "MESSAGE", "FACILITY", "SEVERITY", "TAGS", "TIMESTAMP", "RECV_TIMESTAMP", "SOCKET"),
                     second.keySet());
        assertEquals(kw("auth"), second.get("FACILITY"));
        assertEquals(kw("error"), second.get("SEVERITY"));
        assertEquals(List.of(), second.get("TAGS"));
        // OffsetDateTime equality also compares the offset, so this checks that -05:00 is kept,
        // not only the instant.
        assertEquals(OffsetDateTime.parse("2026-12-01T05:00:11.250-05:00"), second.get("TIMESTAMP"));
        assertEquals(Map.of(kw("family"), kw("inet6"), kw("address"), InetAddress.getByName("::1"),
                            kw("port"), 514L), second.get("SOCKET"));
    }
}
