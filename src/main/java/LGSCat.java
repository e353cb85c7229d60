/*
 * Prints each message of every store file named on the command line: its MESSAGE text first, then
 * its other fields as indented key: value lines. An error on one file is reported, and the
 * remaining files are still read.
 */
import java.util.TreeMap;

/** Prints the messages of each LogStore file named on the command line. */
public class LGSCat {
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: LGSCat FILE...");
            System.exit(2);
        }
        int status = 0;
        for (String name : args) {
            try {
                var store = new ZalsaTia.LogStore_2(name);
                for (Object m : store.messages()) {
                    var message = new ZalsaTia.LogStoreMap(m);
                    System.out.println(String.valueOf(message.get("MESSAGE")).stripTrailing());
                    // Copying into a TreeMap prints the fields in their keys' natural order.
                    for (var field : new TreeMap<Object, Object>(message).entrySet())
                        if (!"MESSAGE".equals(field.getKey()))
                            System.out.println("  " + field.getKey() + ": " + field.getValue());
                }
            } catch (Exception e) {
                System.err.println(name + ": " + e);
                status = 1;
            }
        }
        // The exit status is 0 only when every file was read, and 1 if any file failed.
        System.exit(status);
    }
}
