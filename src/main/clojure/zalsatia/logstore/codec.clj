(ns zalsatia.logstore.codec
  "Reads a LogStore file (../shared/LOGSTORE-FORMAT.md) whole into a map:
  the header fields and the records, each chunk with its messages."
  (:require [zalsatia.logstore.exceptions :refer [checksum-error format-error]])
  (:import (java.io ByteArrayInputStream File IOException)
           (java.net InetAddress)
           (java.nio BufferUnderflowException ByteBuffer ByteOrder)
           (java.nio.charset StandardCharsets)
           (java.nio.file Files)
           (java.security MessageDigest)
           (java.time Instant OffsetDateTime ZoneOffset)
           (java.util HexFormat)
           (java.util.zip InflaterInputStream)))

(set! *warn-on-reflection* true)

;; Reading fields; data that ends before a field does is a BufferUnderflowException,
;; which read-store turns into a format error that says where.

(defn- u8 ^long [^ByteBuffer b] (bit-and (.get b) 0xff))
(defn- u16 ^long [^ByteBuffer b] (bit-and (.getShort b) 0xffff))
(defn- u32 ^long [^ByteBuffer b] (bit-and (.getInt b) 0xffffffff))
(defn- u64 ^long [^ByteBuffer b] (.getLong b))

(defn- bytes-of ^bytes [^ByteBuffer b ^long n]
  (if (<= 0 n (.remaining b))
    (let [a (byte-array n)] (.get b a) a)
    (throw (BufferUnderflowException.))))

(defn- prefixed ^bytes [b] (bytes-of b (u32 b)))

(defn- text [^bytes a] (String. a StandardCharsets/UTF_8))

(defn- hex [^bytes a] (.formatHex (HexFormat/of) a))

(defn- instant [b] (Instant/ofEpochSecond (u64 b) (* 1000 (u32 b))))

(defn- at
  "A copy of b positioned at pos, in the given byte order."
  ^ByteBuffer [^ByteBuffer b pos ^ByteOrder order]
  (if (<= 0 pos (.limit b))
    (.order (.position (.duplicate b) (int pos)) order)
    (throw (BufferUnderflowException.))))

;; Serialized messages

(def ^:private facilities
  [:kern :user :mail :daemon :auth :syslog :lpr :news :uucp :cron :authpriv :ftp
   :ntp :log-audit :log-alert :clock
   :local0 :local1 :local2 :local3 :local4 :local5 :local6 :local7])

(def ^:private severities
  [:emergency :alert :critical :error :warning :notice :informational :debug])

(def ^:private static-names
  {1 "HOST" 2 "HOST_FROM" 3 "MESSAGE" 4 "PROGRAM" 5 "PID" 6 "MSGID" 7 "SOURCE"
   8 "LEGACY_MSGHDR"})

(defn- timestamp [b]
  (let [i (instant b)]
    (OffsetDateTime/ofInstant i (ZoneOffset/ofTotalSeconds (.getInt ^ByteBuffer b)))))

(defn- entry
  "The entry of the name-value table's entry area that starts offset bytes
  before the area's end."
  [^ByteBuffer area offset]
  (let [b (at area (- (.limit area) offset) ByteOrder/LITTLE_ENDIAN)
        flags (u8 b) name-length (u8 b)]
    (u16 b)
    (if (bit-test flags 0)
      (let [handle (u16 b) ofs (u16 b) len (u16 b)]
        (u8 b)                          ; type
        {:name (text (bytes-of b name-length)) :handle handle :ofs ofs :len len})
      (let [value-length (u16 b) nm (text (bytes-of b name-length))]
        (u8 b)                          ; NUL
        {:name nm :value (bytes-of b value-length)}))))

(defn- name-values
  "The name-value table's pairs, each under its name as a keyword."
  [b]
  (u8 b) (u8 b)
  (let [sdata-handles (u8 b)]
    (u8 b)
    (bytes-of b (* 2 sdata-handles)))
  (bytes-of b 5)                        ; magic NVT2, flags
  (u16 b)
  (let [used (u16 b) dynamic (u16 b) static (u8 b)
        slots (merge (into {} (for [h (range 1 (inc static))] [h (* 4 (u16 b))]))
                     (into {} (repeatedly dynamic #(let [s (u32 b)]
                                                      [(bit-shift-right s 16) (* 4 (bit-and s 0xffff))]))))
        area (ByteBuffer/wrap (bytes-of b (* 4 used)))
        value (fn [{:keys [value handle ofs len]}]
                (or value
                    (let [^bytes v (or (:value (some->> (slots handle) (entry area))) (byte-array 0))
                          from (min ofs (alength v))]
                      (java.util.Arrays/copyOfRange v (int from) (int (min (+ from len) (alength v)))))))]
    (into {} (for [[h o] slots :when (pos? o)
                   :let [e (entry area o)]]
               [(keyword (if (empty? (:name e)) (static-names h) (:name e))) (text (value e))]))))

(defn- serialized-message [b]
  (u32 b)
  (let [version (u8 b)
        _ (when-not (#{22 23} version) (format-error "serialized message version %d is neither 22 nor 23" version))
        rcptid (when (= 23 version) (u64 b))
        _ (u32 b)
        pri (u16 b)
        family (u16 b)
        socket (when-let [[fam size] ({2 [:inet4 4] 10 [:inet6 16]} family)]
                 {:family fam :address (InetAddress/getByAddress (bytes-of b size)) :port (u16 b)})
        stamp (timestamp b)
        recv (timestamp b)
        tags (loop [tags []]
               (let [t (prefixed b)]
                 (if (zero? (alength t)) tags (recur (conj tags (text t))))))]
    (cond-> (assoc (name-values b)
                   :FACILITY (get facilities (quot pri 8)) :SEVERITY (severities (mod pri 8))
                   :TAGS tags :TIMESTAMP stamp :RECV_TIMESTAMP recv)
      socket (assoc :SOCKET socket)
      rcptid (assoc :RCPTID rcptid))))

;; Chunks and records

(defn- chunk-flags [flags tail-flags]
  (set (concat (for [[bit f] {0x01 :compressed 0x02 :encrypted 0x08 :serialized}
                     :when (pos? (bit-and flags bit))] f)
               (for [[bit f] {0x01 :hmac 0x02 :hash}
                     :when (pos? (bit-and tail-flags bit))] f))))

(defn- digest-name
  "Java's name for an OpenSSL digest name: SHA1 is SHA-1."
  [algo]
  (if-let [[_ bits] (re-matches #"SHA(\d+)" algo)] (str "SHA-" bits) algo))

(defn- inflate [chunk-id ^bytes data]
  (try (.readAllBytes (InflaterInputStream. (ByteArrayInputStream. data)))
       (catch IOException e
         (format-error "chunk %d: its compressed data cannot be inflated: %s" chunk-id (.getMessage e)))))

(defn- messages [flags ^bytes plain]
  (let [b (ByteBuffer/wrap plain)
        serialized? (pos? (bit-and flags 0x08))]
    (loop [ms []]
      (cond
        (not (.hasRemaining b)) ms
        serialized? (recur (conj ms (serialized-message b)))
        :else (recur (conj ms {:MESSAGE (text (prefixed b))}))))))

(defn- chunk-record [b flags hash-algo]
  (when (pos? (bit-and flags 0x04))
    (format-error "the chunk is broken (flag 0x04): it was not closed"))
  (let [start (instant b) end (instant b)
        first-id (u32 b) last-id (u32 b) chunk-id (u32 b)
        _ (u64 b)
        tail (u32 b)
        data (bytes-of b (- tail 54))
        tail-flags (u32 b) file-mac (hex (prefixed b)) chunk-mac (hex (prefixed b))
        encrypted? (pos? (bit-and flags 0x02))
        plain (if (and (not encrypted?) (pos? (bit-and flags 0x01))) (inflate chunk-id data) data)]
    (when (and (not encrypted?) (pos? (bit-and tail-flags 0x02)))
      (let [digest (hex (.digest (MessageDigest/getInstance (digest-name hash-algo)) plain))]
        (when (not= digest chunk-mac)
          (checksum-error "chunk %d: the %s digest of its data, %s, does not match its chunk MAC, %s"
                          chunk-id hash-algo digest chunk-mac))))
    {:type :chunk :flags (chunk-flags flags tail-flags)
     :chunk-id chunk-id :first-id first-id :last-id last-id :start-time start :end-time end
     :file-mac file-mac :chunk-mac chunk-mac
     :messages (if encrypted? [] (messages flags plain))}))

(defn- record
  "A record of the given type and flags; rec holds the record alone, positioned
  after its common header."
  [rec type flags hash-algo]
  (when (and (not= 2 type) (pos? flags))
    (format-error "flags 0x%02x on a record of type %d, which is not a chunk" flags type))
  (case (int type)
    1 {:type :xfrm-info :master-key (prefixed rec)}
    2 (chunk-record rec flags hash-algo)
    3 {:type :timestamp :chunk-id (u32 rec) :timestamp (prefixed rec)}
    (format-error "unknown record type %d" type)))

(defmacro ^:private where
  "Evaluates body; data that ends before a field does is a format error, and
  so is any format error in body: its message is then led by the place."
  [place & body]
  `(let [place# ~place]
     (try ~@body
          (catch BufferUnderflowException _#
            (format-error "%s: the data ends before one of its fields does" place#))
          (catch ZalsaTia.LogStore.LGSFormatException e#
            (format-error "%s: %s" place# (.getMessage e#))))))

(defn read-store
  "Reads a whole store from a file name or from a ByteBuffer's remaining bytes."
  [src]
  (let [^ByteBuffer b (if (instance? ByteBuffer src)
                        (.slice ^ByteBuffer src)
                        (ByteBuffer/wrap (Files/readAllBytes (.toPath (File. ^String src)))))
        header (where "the file header"
                 (let [magic (text (bytes-of b 4))]
                   (when-not (#{"LST3" "LST4"} magic) (format-error "bad magic %s" (pr-str magic))))
                 (u32 b)
                 (let [flags (u32 b)]
                   (when-not (zero? flags) (format-error "flags 0x%08x, not 0" flags)))
                 (bytes-of b 124)                ; last ids, end of the last chunk, reserved
                 (let [hash-algo (text (prefixed b)) crypt-algo (text (prefixed b))
                       file-mac (hex (prefixed b)) x509 (prefixed b)]
                   (cond-> {:hash-algo hash-algo :crypt-algo crypt-algo :file-mac file-mac}
                     (pos? (alength x509)) (assoc :x509 x509))))]
    (assoc header :records
           (loop [records [] start (.position b)]
             (if (= start (.limit b))
               records
               (let [rec (at b start ByteOrder/BIG_ENDIAN)
                     r (where (str "the record at offset " start)
                         (let [size (u32 rec) type (u8 rec) flags (u8 rec)]
                           (when-not (<= 6 size (- (.limit b) start))
                             (format-error "its size, %d, does not fit between its header and the end of the data (%d bytes)"
                                           size (- (.limit b) start)))
                           (.limit rec (int (+ start size)))
                           [size (record rec type flags (:hash-algo header))]))]
                 (recur (conj records (second r)) (+ start (long (first r))))))))))
