/*
 * Implements java.util.Map by forwarding each call to a Clojure function in the
 * zalsatia.logstore.java namespace whose name starts with lsm-. The static initializer loads that
 * namespace's source, which binds the vars held in the fields. Each method looks its var up again
 * at call time, so rebinding a function changes the behaviour of existing instances without
 * touching this class. Construction runs lsm-init once and keeps part of its result in state. The
 * functions reach that state through the instance passed as their first argument. When a function
 * is unbound, clone, hashCode, toString and equals fall back to Object's behaviour, and every
 * other method throws UnsupportedOperationException.
 */
package ZalsaTia;

public class LogStoreMap implements java.util.Map {
    /**
     * internPrivate creates each var when the class initializes, before the static block runs. The
     * var therefore exists but stays unbound until the loaded source defines the matching
     * function, and the isBound checks below send an undefined function to the else branch instead
     * of reading it.
     */
    private static final clojure.lang.Var initVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-init");
    private static final clojure.lang.Var containsKeyVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-containsKey");
    private static final clojure.lang.Var sizeVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-size");
    private static final clojure.lang.Var valuesVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-values");
    private static final clojure.lang.Var keySetVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-keySet");
    private static final clojure.lang.Var isEmptyVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-isEmpty");
    private static final clojure.lang.Var removeVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-remove");
    private static final clojure.lang.Var toStringVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-toString");
    private static final clojure.lang.Var clearVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-clear");
    private static final clojure.lang.Var putVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-put");
    private static final clojure.lang.Var entrySetVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-entrySet");
    private static final clojure.lang.Var putAllVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-putAll");
    private static final clojure.lang.Var containsValueVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-containsValue");
    private static final clojure.lang.Var getVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-get");
    private static final clojure.lang.Var hashCodeVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-hashCode");
    private static final clojure.lang.Var cloneVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-clone");
    private static final clojure.lang.Var equalsVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-equals");
    private static final clojure.lang.Var getObjectVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-get-Object");
    private static final clojure.lang.Var getStringVar =
        clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lsm-get-String");
    
    static {
        // This runs after every var field above has been interned and before any constructor or
        // method can run. The functions it binds are therefore in place from the first call.
        clojure.lang.RT.var("clojure.core", "load").invoke("/zalsatia/logstore/java");
    }

	/**
	 * Holds the value produced by lsm-init. It is public, so Clojure code holding the instance can
	 * read it by field access, and final, so it cannot change after construction.
	 */
	public final Object state;

    public LogStoreMap(Object map) {
        // A missing init function is a hard error, because without it there is no state to store.
        // Most of the other methods have the same hard error; only the Object methods have a
        // fallback.
        var lg = initVar.isBound() ? initVar.get() : null;
        clojure.lang.IFn init;
        if(lg != null) 
            init = (clojure.lang.IFn) lg;
        else
            throw new java.lang.UnsupportedOperationException("zalsatia.logstore.java/lsm-init not defined");
        // RT.nth returns null for a nil result, so state is then null. A result with fewer than
        // two elements makes RT.nth throw IndexOutOfBoundsException.
        var res = init.invoke(map);
        // element 0 holds the (unused) super-constructor arguments, element 1 the state
        this.state = clojure.lang.RT.nth(res, 1);
    }
	
    /**
     * Object.clone declares CloneNotSupportedException. The catch passes any throwable to
     * sneakyThrow, which rethrows it unwrapped even though this method declares no checked
     * exception.
     */
    public Object clone() {
        try{ 
            var m = cloneVar.isBound() ? cloneVar.get() : null;
            if (m != null) {
                var f = (clojure.lang.IFn) m;
                return f.invoke(this);
            } else return super.clone();
        } catch (Throwable t) { throw clojure.lang.Util.sneakyThrow(t); }
    }

    public int hashCode() { 
        var m = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        if (m != null) {
            var f = (clojure.lang.IFn) m;
            // The function may return any Number, and intValue keeps only the low 32 bits. For
            // example, a Long of 4294967297 becomes 1.
            return ((Number) f.invoke(this)).intValue();
        } else return super.hashCode();
    }

    public String toString() {
        var m = toStringVar.isBound() ? toStringVar.get() : null;
        if (m != null) {
            var f = (clojure.lang.IFn) m;
            // A nil result is returned as null. Any non-String result fails the cast with
            // ClassCastException.
            return ((String) f.invoke(this));
        } else return super.toString();
    }

    public boolean equals(Object o) {
        var m = equalsVar.isBound() ? equalsVar.get() : null;
        if (m != null) {
            var f = (clojure.lang.IFn) m;
            // A nil result throws NullPointerException on unboxing, and a non-Boolean result fails
            // the cast.
            return ((Boolean) f.invoke(this, o)).booleanValue();
        } else return super.equals(o);
    }

    /**
     * This overload tries lsm-get-Object first and falls back to the general lsm-get. Calls made
     * through the Map interface always land here. A call whose argument has static type String on
     * a LogStoreMap reference goes to get(String) below instead.
     */
    public Object get(Object k) {
        var go = getObjectVar.isBound() ? getObjectVar.get() : null;
        var g = go != null ? go :
            getVar.isBound() ? getVar.get() : null;
        if (g != null) {
            var f = (clojure.lang.IFn) g;
            return f.invoke(this, k);
        } else throw new java.lang.UnsupportedOperationException("get (zalsatia.logstore.java/lsm-get not defined?)");
    }
    
    public Object put(Object k, Object v) {
        var f = putVar.isBound() ? putVar.get() : null;
        if (f != null) {
            var p = (clojure.lang.IFn) f;
            // Whatever lsm-put returns is passed straight back. Nothing here checks that it is the
            // previous value the Map contract describes.
            return p.invoke(this, k, v);
        } else throw new java.lang.UnsupportedOperationException("put (zalsatia.logstore.java/lsm-put not defined?)");
    }

    public java.util.Collection values() {
        var v = valuesVar.isBound() ? valuesVar.get() : null;
        if (v != null) {
            var f = (clojure.lang.IFn) v;
            return (java.util.Collection) f.invoke(this);
        } else throw new java.lang.UnsupportedOperationException("values (zalsatia.logstore.java/lsm-values not defined?)");
    }

    public void clear() {
        var c = clearVar.isBound() ? clearVar.get() : null;
        if (c != null) {
            var f = (clojure.lang.IFn) c;
            // The function's return value is discarded.
            f.invoke(this);
        } else throw new java.lang.UnsupportedOperationException("clear (zalsatia.logstore.java/lsm-clear not defined?)");
    }

    public int size() {
        var o = sizeVar.isBound() ? sizeVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
			// Same Number-to-int narrowing as hashCode, so a Long size above Integer.MAX_VALUE
			// wraps around.
			return ((Number) f.invoke(this)).intValue();
        } else throw new java.lang.UnsupportedOperationException("size (zalsatia.logstore.java/lsm-size not defined?)");
    }

    public boolean isEmpty() {
        var o = isEmptyVar.isBound() ? isEmptyVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
			// The cast to Boolean is auto-unboxed, so a nil result throws NullPointerException.
			return (Boolean) f.invoke(this);
        } else throw new java.lang.UnsupportedOperationException("isEmpty (zalsatia.logstore.java/lsm-isEmpty not defined?)");
    }

    public java.util.Set entrySet() {
        var e = entrySetVar.isBound() ? entrySetVar.get() : null;
        if (e != null) {
            var f = (clojure.lang.IFn) e;
            return (java.util.Set) f.invoke(this);
        } else throw new java.lang.UnsupportedOperationException("entrySet (zalsatia.logstore.java/lsm-entrySet not defined?)");
    }

    public void putAll(java.util.Map m) {
        var p = putAllVar.isBound() ? putAllVar.get() : null;
        if (p != null) {
            var f = (clojure.lang.IFn) p;
            f.invoke(this, m);
        } else throw new java.lang.UnsupportedOperationException("putAll (zalsatia.logstore.java/lsm-putAll not defined?)");
    }

    public Object remove(Object k) {
        var r = removeVar.isBound() ? removeVar.get() : null;
        if (r != null) {
            var f = (clojure.lang.IFn) r;
            return f.invoke(this, k);
        } else throw new java.lang.UnsupportedOperationException("remove (zalsatia.logstore.java/lsm-remove not defined?)");
    }

    public java.util.Set keySet() {
        var ks = keySetVar.isBound() ? keySetVar.get() : null;
        if (ks != null) {
            var f = (clojure.lang.IFn) ks;
            return (java.util.Set) f.invoke(this);
        } else throw new java.lang.UnsupportedOperationException("keySet (zalsatia.logstore.java/lsm-keySet not defined?)");
    }

    public boolean containsValue(Object v) {
        var cv = containsValueVar.isBound() ? containsValueVar.get() : null;
        if (cv != null) {
            var f = (clojure.lang.IFn) cv;
            // Casting an Object to boolean compiles to a cast to Boolean followed by unboxing. A
            // nil result therefore throws NullPointerException.
            return (boolean) f.invoke(this, v);
        } else throw new java.lang.UnsupportedOperationException("containsValue (zalsatia.logstore.java/lsm-containsValue not defined?)");
    }

    public boolean containsKey(Object k) {
        var ck = containsKeyVar.isBound() ? containsKeyVar.get() : null;
        if (ck != null) {
            var f = (clojure.lang.IFn) ck;
            return (boolean) f.invoke(this, k);
        } else throw new java.lang.UnsupportedOperationException("containsKey (zalsatia.logstore.java/lsm-containsKey not defined?)");
    }

	/**
	 * This is an overload, not an override of Map.get, and the compiler picks it by the argument's
	 * static type. It prefers lsm-get-String and falls back to lsm-get, so one general function
	 * can serve both overloads.
	 */
	public Object get(String k) {
        var gs = getStringVar.isBound() ? getStringVar.get() : null;
        var g = gs != null ? gs :
			getVar.isBound() ? getVar.get() : null;
		if (g != null) {
			var f = (clojure.lang.IFn) g;
			return f.invoke(this, k);
		} else throw new java.lang.UnsupportedOperationException("get (zalsatia.logstore.java/lsm-get not defined?)");
	}
}
