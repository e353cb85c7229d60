(ns zalsatia.logstore.exceptions
  "Loaded by LGSFormatException and LGSChecksumException. Their method vars
  (-getMessage and the rest) stay unbound, so the Java falls back to
  Exception's own methods. The reader raises its errors through the two
  functions below."
  (:import (ZalsaTia.LogStore LGSChecksumException LGSFormatException)))

(defn format-error
  "Throws an LGSFormatException whose message is (apply format fmt args)."
  [fmt & args]
  (throw (LGSFormatException. ^String (apply format fmt args))))

(defn checksum-error
  "Throws an LGSChecksumException whose message is (apply format fmt args)."
  [fmt & args]
  (throw (LGSChecksumException. ^String (apply format fmt args))))
