/**
 * Asks the billing service for the way on to the next stage.
 */
final class UnlockThread extends PurchaseThread {
    UnlockThread(MarioCanvas canvas) {
        super(canvas, "unlock");
    }
}
