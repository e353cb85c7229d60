/*
 * Specialises LogStoreMap into a store built from a ByteBuffer or a file name, dispatching to lgs-
 * functions in the same Clojure namespace. Construction goes through lgs-init, whose nested result
 * supplies the value handed to LogStoreMap's constructor, which then runs lsm-init to set state.
 * Each Map method tries its lgs- var first and otherwise calls super. An operation is therefore
 * served by the lgs- function if it is bound, else by the lsm- one, else by the parent's Object
 * fallback or UnsupportedOperationException. messages adds a lazy sequence view that has no
 * fallback.
 */
package ZalsaTia;

public class LogStore_2 extends LogStoreMap {
    
    /**
     * These fields hide the parent's fields of the same names. Methods here read the lgs- vars,
     * while each super call reads the parent's lsm- vars.
     */
    private static final clojure.lang.Var initVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-init");
    private static final clojure.lang.Var containsKeyVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-containsKey");
    private static final clojure.lang.Var sizeVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-size");
    private static final clojure.lang.Var valuesVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-values");
    private static final clojure.lang.Var keySetVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-keySet");
    private static final clojure.lang.Var isEmptyVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-isEmpty");
    private static final clojure.lang.Var removeVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-remove");
    /**
     * Used only by messages, which has no counterpart in LogStoreMap.
     */
    private static final clojure.lang.Var messagesVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-messages");
    private static final clojure.lang.Var toStringVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-toString");
    private static final clojure.lang.Var clearVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-clear");
    private static final clojure.lang.Var putVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-put");
    private static final clojure.lang.Var entrySetVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-entrySet");
    private static final clojure.lang.Var putAllVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-putAll");
    private static final clojure.lang.Var containsValueVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-containsValue");
    private static final clojure.lang.Var getVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-get");
    private static final clojure.lang.Var hashCodeVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-hashCode");
    private static final clojure.lang.Var cloneVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-clone");
    private static final clojure.lang.Var equalsVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-equals");
    private static final clojure.lang.Var getStringVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-get-String");
    private static final clojure.lang.Var getObjectVar = clojure.lang.Var.internPrivate("zalsatia.logstore.java", "lgs-get-Object");
    
    static {
        // Superclass initialization runs before this block, so both classes load the same resource
        // path, and the lgs- vars are interned by the fields above before the load binds them.
        clojure.lang.RT.var("clojure.core", "load").invoke("/zalsatia/logstore/java");
    }

    // the first element of the init result's first entry becomes the super-constructor argument
    private static Object initState(Object o) {
        // This helper is static so it can run inside the super(...) argument, before the instance
        // exists. lgs-init therefore receives only the raw constructor argument and never this
        // object.
        var lg = initVar.isBound() ? initVar.get() : null;
        clojure.lang.IFn init;
        if(lg != null) 
            init = (clojure.lang.IFn) lg;
        else
            throw new java.lang.UnsupportedOperationException("zalsatia.logstore.java/lgs-init not defined");
        var res = init.invoke(o);
        // For a result shaped like [[x y] z], x is passed on. A nil at either level makes RT.nth
        // yield null, which then reaches lsm-init.
        return clojure.lang.RT.nth(clojure.lang.RT.nth(res, 0), 0);
    }

    /**
     * Neither constructor stores its argument in a field of its own. Only what lsm-init derives
     * from the unwrapped lgs-init result ends up in state.
     */
    public LogStore_2(java.nio.ByteBuffer bb) {
        super(initState(bb));
    }

    public LogStore_2(String filename) {
        super(initState(filename));
    }
    
    public int size() {
        var o = sizeVar.isBound() ? sizeVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            // If lgs-size is unbound, the parent tries lsm-size and then throws, so a size is
            // available if either function is bound.
            return ((Number) f.invoke(this)).intValue();
        } else
            return super.size();
    }
    
    /**
     * No try/catch is needed here because LogStoreMap.clone declares no checked exception. If
     * lgs-clone is unbound, the parent tries lsm-clone and then Object.clone.
     */
    public Object clone() {
        var o = cloneVar.isBound() ? cloneVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return f.invoke(this);
        } else
            return super.clone();
    }
    
    public Object remove(Object k) {
        var o = removeVar.isBound() ? removeVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return f.invoke(this, k);
        } else
            return super.remove(k);
    }
    
    public java.util.Set keySet() {
        var o = keySetVar.isBound() ? keySetVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return (java.util.Set) f.invoke(this);
        } else
            return super.keySet();
    }
    
    public void putAll(java.util.Map v) {
        var o = putAllVar.isBound() ? putAllVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            f.invoke(this, v);
        } else
            super.putAll(v);
    }
    
    public boolean equals(Object v) {
        var o = equalsVar.isBound() ? equalsVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            // Unboxing a nil result throws NullPointerException.
            return (boolean) f.invoke(this, v);
        } else
            return super.equals(v);
    }
    
    public java.util.Collection values() {
        var o = valuesVar.isBound() ? valuesVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return (java.util.Collection) f.invoke(this);
        } else
            return super.values();
    }
    
    public boolean containsKey(Object k) {
        var o = containsKeyVar.isBound() ? containsKeyVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return (boolean) f.invoke(this, k);
        } else
            return super.containsKey(k);
    }

    /**
     * Because k has static type String, super.get(k) resolves to the parent's get(String). The
     * full lookup order is lgs-get-String, lgs-get, lsm-get-String, lsm-get, and a bound lgs-get
     * wins over lsm-get-String.
     */
    public Object get(String k) {
        var g = getStringVar.isBound() ? getStringVar.get() : null;
        if (g == null)
            g = getVar.isBound() ? getVar.get() : null;
        if (g != null) {
            var f = (clojure.lang.IFn) g;
            return f.invoke(this, k);
        } else 
            return super.get(k);
    }
    
    public void clear() {
        var o = clearVar.isBound() ? clearVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            f.invoke(this);
        } else
            super.clear();
    }
    
    public Object put(Object k, Object v) {
        var o = putVar.isBound() ? putVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return f.invoke(this, k, v);
        } else
            return super.put(k, v);
    }
    
    public boolean isEmpty() {
        var o = isEmptyVar.isBound() ? isEmptyVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            // As in the parent, a nil result throws NullPointerException when unboxed.
            return (boolean) f.invoke(this);
        } else
            return super.isEmpty();
    }
    
    public java.util.Set entrySet() {
        var o = entrySetVar.isBound() ? entrySetVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return (java.util.Set) f.invoke(this);
        } else
            return super.entrySet();
    }
    
    /**
     * Lookup order is lgs-get-Object, lgs-get, then the parent's lsm-get-Object and lsm-get before
     * its UnsupportedOperationException.
     */
    public Object get(Object k) {
        var g = getObjectVar.isBound() ? getObjectVar.get() : null;
        if (g == null)
           g = getVar.isBound() ? getVar.get() : null;
        if (g != null) {
            var f = (clojure.lang.IFn) g;
            return f.invoke(this, k);
        } else 
            return super.get(k);
    }
    
    public String toString() {
        var o = toStringVar.isBound() ? toStringVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return (String) f.invoke(this);
        } else
            return super.toString();
    }
    
    public int hashCode() {
        var o = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            // The same low-32-bit narrowing as the parent applies to whatever Number lgs-hashCode
            // returns.
            return ((Number) f.invoke(this)).intValue();
        } else
            return super.hashCode();
    }
    
    public boolean containsValue(Object v) {
        var o = containsValueVar.isBound() ? containsValueVar.get() : null;
        if (o != null) {
            var f = (clojure.lang.IFn) o;
            return (boolean) f.invoke(this, v);
        } else
            return super.containsValue(v);
    }
    
    public clojure.lang.LazySeq messages() {
        var m = messagesVar.isBound() ? messagesVar.get() : null;
        if (m != null) {
            var f = (clojure.lang.IFn) m;
            // The function must return a clojure.lang.LazySeq or nil. Any other sequence type,
            // such as a vector or a cons, fails the cast.
            return (clojure.lang.LazySeq) f.invoke(this);
        } else
            throw new java.lang.UnsupportedOperationException("messages (zalsatia.logstore.java/lgs-messages not defined?)");
    }
}
