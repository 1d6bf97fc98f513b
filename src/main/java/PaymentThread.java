/**
 * Asks the billing service for the game itself.
 */
final class PaymentThread extends PurchaseThread {
    PaymentThread(MarioCanvas canvas) {
        super(canvas, "game");
    }
}
