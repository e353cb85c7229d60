/*
 * Hands this exception's Throwable and Object methods to Clojure functions. Each override reads a
 * private var in the zalsatia.logstore.exceptions namespace. When that var holds a non-nil value,
 * the override calls it with this exception as the first argument; otherwise it uses the inherited
 * method. Class initialization creates every var before loading the namespace, so the namespace's
 * definitions fill these same Var objects. The var names are the same as in LGSChecksumException,
 * so one function serves both classes and can only tell them apart from the exception it receives.
 */
package ZalsaTia.LogStore;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.PrintStream;
import java.io.PrintWriter;

public class LGSFormatException extends Exception {
	
	/**
	 * Every constructor passes straight to Exception. The Throwable constructor calls
	 * fillInStackTrace itself, so a bound -fillInStackTrace function runs while this object is
	 * still being built.
	 */
	public LGSFormatException(Throwable cause) {
		super(cause);
	}
	
	public LGSFormatException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public LGSFormatException(String message) {
		super(message);
	}
	
	public LGSFormatException() {
		super();
	}
	
    // Vars holding the Clojure implementations of the overridden methods
    private static final Var getLocalizedMessageVar = Var.internPrivate("zalsatia.logstore.exceptions", "-getLocalizedMessage");
    /**
     * internPrivate gives back the existing var when the name is already interned. A later def in
     * the loaded namespace therefore changes the binding this final field sees, without the field
     * being reassigned.
     */
    private static final Var fillInStackTraceVar     = Var.internPrivate("zalsatia.logstore.exceptions", "-fillInStackTrace");
    private static final Var printStackTraceVar      = Var.internPrivate("zalsatia.logstore.exceptions", "-printStackTrace");
    private static final Var toStringVar             = Var.internPrivate("zalsatia.logstore.exceptions", "-toString");
    private static final Var getMessageVar           = Var.internPrivate("zalsatia.logstore.exceptions", "-getMessage");
    private static final Var getCauseVar             = Var.internPrivate("zalsatia.logstore.exceptions", "-getCause");
    private static final Var getStackTraceVar        = Var.internPrivate("zalsatia.logstore.exceptions", "-getStackTrace");
    private static final Var initCauseVar            = Var.internPrivate("zalsatia.logstore.exceptions", "-initCause");
    private static final Var hashCodeVar             = Var.internPrivate("zalsatia.logstore.exceptions", "-hashCode");
    private static final Var cloneVar                = Var.internPrivate("zalsatia.logstore.exceptions", "-clone");
    private static final Var setStackTraceVar        = Var.internPrivate("zalsatia.logstore.exceptions", "-setStackTrace");
    private static final Var equalsVar               = Var.internPrivate("zalsatia.logstore.exceptions", "-equals");
    /**
     * Each printStackTrace overload tries its own var first and falls back to the generic
     * printStackTraceVar when that var is unbound or nil.
     */
    private static final Var printStackTracePrintWriterVar         = Var.internPrivate("zalsatia.logstore.exceptions", "-printStackTrace-PrintWriter");
    private static final Var printStackTracePrintStreamVar         = Var.internPrivate("zalsatia.logstore.exceptions", "-printStackTrace-PrintStream");
    private static final Var printStackTraceVoidVar                = Var.internPrivate("zalsatia.logstore.exceptions", "-printStackTrace-void");
    
    // Loads the Clojure namespace that defines the method implementations
    static {
        // Static initializers run in textual order, so all the vars above exist before
        // clojure.core/load reads the namespace from the classpath. If loading throws, class
        // initialization fails.
        RT.var("clojure.core", "load").invoke("/zalsatia/logstore/exceptions");
    }
    
    // Overridden Exception Methods
    public String getLocalizedMessage() {
        // isBound is checked because get on an unbound var returns an Unbound placeholder rather
        // than null, and calling that placeholder would throw. A var bound to nil also falls back
        // to the inherited method. The function must return a String or nil for the cast to
        // succeed.
        Object fn = getLocalizedMessageVar.isBound() ? getLocalizedMessageVar.get() : null;
        if (fn != null)
            return (String) ((IFn) fn).invoke(this);
        else
            return super.getLocalizedMessage();
    }

    public Throwable fillInStackTrace() {
        Object fn = fillInStackTraceVar.isBound() ? fillInStackTraceVar.get() : null;
        if ( fn != null)
            return (Throwable) ((IFn) fn).invoke(this);
        else
            return super.fillInStackTrace();
    }

    public String toString() {
        Object fn = toStringVar.isBound() ? toStringVar.get() : null;
        if (fn != null)
            return (String) ((IFn) fn).invoke(this);
        else
            return super.toString();
    }

    public Throwable initCause(Throwable cause) {
        // The function gets two arguments: this exception first, then the new cause.
        Object fn = initCauseVar.isBound() ? initCauseVar.get() : null;
        if (fn != null)
            return (Throwable) ((IFn) fn).invoke(this, cause);
        else
            return super.initCause(cause);
    }

    public int hashCode() {
        // A Clojure function returning a Long is cut to its low 32 bits by intValue. For example,
        // 4294967298 becomes 2.
        Object fn = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        if (fn != null)
            return ((Number) ((IFn) fn).invoke(this)).intValue();
        else
            return super.hashCode();
    }

    /**
     * Without a bound function, super.clone throws CloneNotSupportedException unless a subclass
     * implements Cloneable. The catch lets that checked exception, or anything the function
     * throws, propagate unchanged even though clone declares no exceptions.
     */
    public Object clone() {
        try {
            Object fn = cloneVar.isBound() ? cloneVar.get() : null;
            if (fn != null) {
                return ((IFn) fn).invoke(this);
            } else {
                return super.clone();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String getMessage() {
        Object fn = getMessageVar.isBound() ? getMessageVar.get() : null;
        if (fn != null)
            return (String) ((IFn) fn).invoke(this);
        else
            return super.getMessage();
    }

    public Throwable getCause() {
        Object fn = getCauseVar.isBound() ? getCauseVar.get() : null;
        if (fn != null)
            return (Throwable) ((IFn) fn).invoke(this);
        else
            return super.getCause();
    }

    public StackTraceElement[] getStackTrace() {
        Object fn = getStackTraceVar.isBound() ? getStackTraceVar.get() : null;
        if (fn != null)
            return (StackTraceElement[]) ((IFn) fn).invoke(this);
        else
            return super.getStackTrace();
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        Object fn = setStackTraceVar.isBound() ? setStackTraceVar.get() : null;
        if (fn != null)
            ((IFn) fn).invoke(this, stackTrace);
        else
            super.setStackTrace(stackTrace);
    }

    public boolean equals(Object o) {
        Object fn = equalsVar.isBound() ? equalsVar.get() : null;
        // The result is unboxed to a primitive, so the function must return true or false. nil
        // causes a NullPointerException and any other type a ClassCastException.
        if (fn != null)
            return (Boolean) ((IFn) fn).invoke(this, o);
        else
            return super.equals(o);
    }
    
    public void printStackTrace(PrintWriter s) {
        Object fn = printStackTracePrintWriterVar.isBound() ? printStackTracePrintWriterVar.get() : null;
        // The generic function receives two arguments here but only one from the no-argument
        // overload. A function bound solely to -printStackTrace must therefore accept both
        // arities.
        if (fn == null) fn = printStackTraceVar.isBound() ? printStackTraceVar.get() : null;
        if (fn != null)
            ((IFn) fn).invoke(this, s);
        else
            super.printStackTrace(s);
    }
    
    public void printStackTrace(PrintStream s) {
        Object fn = printStackTracePrintStreamVar.isBound() ? printStackTracePrintStreamVar.get() : null;
        if (fn == null) fn = printStackTraceVar.isBound() ? printStackTraceVar.get() : null;
        if (fn != null)
            ((IFn) fn).invoke(this, s);
        else
            super.printStackTrace(s);
    }
    
    public void printStackTrace() {
        Object fn = printStackTraceVoidVar.isBound() ? printStackTraceVoidVar.get() : null;
        if (fn == null) fn = printStackTraceVar.isBound() ? printStackTraceVar.get() : null;
        if (fn != null)
            ((IFn) fn).invoke(this);
        else
            super.printStackTrace();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The compiler infers T as RuntimeException at the call site, so callers need no throws
        // clause. The erased cast throws the original object as it is. The method never returns;
        // its return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
