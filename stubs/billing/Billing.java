/*
 * STAND-IN. The game sells a few items through a paid-SMS billing service of the phone operator.
 * That service cannot be had here, so this class stands in for it: it sends nothing, charges
 * nothing and always answers "unpaid". Nothing bought through it is ever granted.
 *
 * paidForTest is the one switch. Only a test may set it to true, to check what a paid answer
 * would grant; the game never sets it.
 */
package billing;

public final class Billing
{
    /**
     * Test switch: false (unpaid) unless a test sets it.
     */
    public static boolean paidForTest = false;

    private Billing()
    {
    }

    /**
     * Asks the service to charge paid item id (arg is passed through as the caller gave it).
     * Returns true only when the item is paid for; the stand-in answers unpaid.
     */
    public static boolean pay(int id, int arg)
    {
        return paidForTest;
    }
}
