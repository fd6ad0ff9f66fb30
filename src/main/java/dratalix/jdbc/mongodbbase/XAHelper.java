package dratalix.jdbc.mongodbbase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The transaction branches an XA resource knows, kept in memory with the state of each. Branches
 * are told apart by the format, global transaction id and branch qualifier of their Xid, compared
 * by value, since a transaction manager may name one branch with different Xid objects.
 */
public class XAHelper
{
    static String revision = "$Revision: #1 $";

    /** Branch states; 0 is the state of a branch the helper does not know. */
    public static final int ACTIVE = 1;
    public static final int SUSPENDED = 2;
    public static final int ENDED = 3;
    public static final int ROLLBACK_ONLY = 4;
    public static final int PREPARED = 5;

    /**
     * The key holds the three Xid parts as a List, because byte arrays compare by identity and a
     * List compares by value. LinkedHashMap keeps the branches in the order they were first set.
     */
    private final Map<List<Object>, Branch> branches = new LinkedHashMap<List<Object>, Branch>();

    private static final class Branch
    {
        final Xid xid;
        int state;

        Branch(Xid xid)
        {
            this.xid = xid;
        }
    }

    private static List<Object> key(Xid xid)
    {
        // ISO-8859-1 maps each byte to exactly one char, so two keys are equal only when their
        // byte arrays are equal.
        return Arrays.<Object>asList(xid.getFormatId(), new String(xid.getGlobalTransactionId(), StandardCharsets.ISO_8859_1),
            new String(xid.getBranchQualifier(), StandardCharsets.ISO_8859_1));
    }

    public int getState(Xid xid)
    {
        Branch branch = branches.get(key(xid));
        // 0 means the branch is not known, which none of the state constants uses.
        return branch == null ? 0 : branch.state;
    }

    /** Sets the state of the branch, which the helper knows from now on if it did not. */
    public void setState(Xid xid, int state)
    {
        Branch branch = branches.get(key(xid));
        // A branch seen for the first time keeps this Xid object, and getXids hands it back.
        if (branch == null)
            branches.put(key(xid), branch = new Branch(xid));
        branch.state = state;
    }

    public void remove(Xid xid)
    {
        // Removing an unknown branch does nothing.
        branches.remove(key(xid));
    }

    /** True when the helper knows no branch. */
    public boolean isEmpty()
    {
        return branches.isEmpty();
    }

    /** The Xids of the branches in state, as they were given. */
    public Xid[] getXids(int state)
    {
        List<Xid> xids = new ArrayList<Xid>();
        // The Xids come back in the order their branches were first set.
        for (Branch branch : branches.values())
            if (branch.state == state)
                xids.add(branch.xid);
        return xids.toArray(new Xid[xids.size()]);
    }

    /** The XAException of an XA error code, caused by cause when it is not null. */
    public static XAException error(int code, Throwable cause)
    {
        XAException e = new XAException(code);
        if (cause != null)
            e.initCause(cause);
        return e;
    }
}
