(ns zalsatia.logstore.java
  "The functions behind ZalsaTia.LogStoreMap (lsm-*) and ZalsaTia.LogStore_2
  (lgs-*). Each takes the Java object first. A var left unbound here makes
  the Java fall back to its own answer: the LogStoreMap view is read-only, so
  put, putAll, remove and clear answer UnsupportedOperationException."
  (:require [zalsatia.logstore.codec :as codec])
  (:import (java.util AbstractMap$SimpleImmutableEntry)
           (ZalsaTia LogStoreMap)))

(defn- state [^LogStoreMap this] (.state this))

(defn- key-name
  "The key of a keyword as the view's user sees it: a string."
  [k]
  (subs (str k) 1))

;; LogStoreMap: a java.util.Map view, with string keys, of a Clojure map whose
;; keys are keywords

(defn lsm-init [m] [[] m])

(defn lsm-get [this k] (get (state this) (keyword k)))

(defn lsm-containsKey [this k] (contains? (state this) (keyword k)))

(defn lsm-containsValue [this v] (.containsValue ^java.util.Map (state this) v))

(defn lsm-size [this] (count (state this)))

(defn lsm-isEmpty [this] (empty? (state this)))

(defn lsm-keySet [this] (set (map key-name (keys (state this)))))

(defn lsm-values [this] (vec (vals (state this))))

(defn lsm-entrySet [this]
  (set (for [[k v] (state this)] (AbstractMap$SimpleImmutableEntry. (key-name k) v))))

(defn lsm-equals [this o]
  (= (state this) (if (instance? LogStoreMap o) (state o) o)))

(defn lsm-hashCode [this] (.hashCode ^Object (state this)))

;; LogStore_2: a store read whole by the constructor; the store map becomes the
;; LogStoreMap state

(defn lgs-init [src] [[(codec/read-store src)]])

(defn lgs-messages [this] (lazy-seq (mapcat :messages (:records (state this)))))
