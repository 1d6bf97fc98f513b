/**
 * Stand-in for the operator's billing service, which cannot be had here. A request waits a
 * second, as one over the network would, and is refused: nothing is paid unless a test sets paid
 * itself.
 */
final class BillingService {
    static boolean paid;

    /**
     * 0 when the item is paid, 1 when the payment is refused.
     */
    static int request(String item) {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException interrupted) {
        }
        return paid ? 0 : 1;
    }

    static String message(int result) {
        return result == 0 ? "Payment accepted" : "Payment refused";
    }
}
