/*
 * Stand-in for the database host's matrix.db.Context, which no registry serves: an in-memory store
 * of packages and programs, and the transaction on it. It holds only what Install_udoProc_mxJPO
 * calls and the store that the stand-in MQLCommand works on; it is not the host's code.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context
{
    /** package name -> member program names, in the order added */
    Map<String, List<String>> packages = new LinkedHashMap<>();
    /** program name -> code */
    Map<String, String> programCodes = new LinkedHashMap<>();
    /** program name -> property name -> value, in the order given */
    Map<String, Map<String, String>> programProperties = new LinkedHashMap<>();

    /** 0 when no transaction is active, 1 for a read transaction, 2 for an update one */
    private int _transactionType = 0;
    /** The store as it was when the active transaction started */
    private Context _storeAtStart = null;

    public void start(boolean update) {
        if (isTransactionActive()) {
            throw new IllegalStateException("A transaction is already active");
        }
        _storeAtStart = new Context();
        copyStore(this, _storeAtStart);
        _transactionType = update ? 2 : 1;
    }

    public int getTransactionType() {
        return _transactionType;
    }

    public boolean isTransactionActive() {
        return _transactionType != 0;
    }

    /** Ends the active transaction and keeps its changes */
    public void commit() {
        endTransaction();
    }

    /** Ends the active transaction and puts the store back as it was at its start */
    public void abort() {
        Context storeAtStart = _storeAtStart;
        endTransaction();
        copyStore(storeAtStart, this);
    }

    boolean isReadTransaction() {
        return _transactionType == 1;
    }

    private void endTransaction() {
        if (!isTransactionActive()) {
            throw new IllegalStateException("No transaction is active");
        }
        _transactionType = 0;
        _storeAtStart = null;
    }

    private static void copyStore(Context from, Context to) {
        to.packages = new LinkedHashMap<>();
        from.packages.forEach((name, members) -> to.packages.put(name, new ArrayList<>(members)));
        to.programCodes = new LinkedHashMap<>(from.programCodes);
        to.programProperties = new LinkedHashMap<>();
        from.programProperties.forEach((name, properties) -> to.programProperties.put(name, new LinkedHashMap<>(properties)));
    }
}
