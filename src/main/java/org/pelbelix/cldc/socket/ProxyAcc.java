package org.pelbelix.cldc.socket;

/**
 * Account of this run: seturl starts each account with the system property "nst.acc" set to its
 * number; a single-account run has none and is account 1.
 */
public final class ProxyAcc
{
    public static final class Entry
    {
        public final int acc;

        Entry(int acc)
        {
            this.acc = acc;
        }

        /** "acc N", the account as the log lines show it. */
        public String label()
        {
            // Log lines and tests match this exact text.
            return "acc " + acc;
        }
    }

    private ProxyAcc()
    {
    }

    /** Missing, blank, not a number or below 1 gives account 1. */
    public static Entry detect()
    {
        // parsePort reads any whole number and gives -1 for a missing or unreadable one.
        int acc = ProxyHolder.parsePort(System.getProperty("nst.acc"));
        // "0", "-2" and "x" all become account 1. The tests show " 3 " reading as 3.
        return new Entry(acc < 1 ? 1 : acc);
    }
}
