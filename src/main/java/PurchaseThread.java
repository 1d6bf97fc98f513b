/**
 * Asks the billing service for the selected shop entry and hands its answer to the canvas.
 */
class PurchaseThread extends Thread {
    private final MarioCanvas canvas;
    private final String item;

    PurchaseThread(MarioCanvas canvas) {
        this(canvas, new StringBuffer().append("shop").append(MarioCanvas.getShopColumn(canvas)).toString());
    }

    PurchaseThread(MarioCanvas canvas, String item) {
        this.canvas = canvas;
        this.item = item;
    }

    public void run() {
        int result = BillingService.request(item);
        canvas.onDialogResult(result, BillingService.message(result));
    }
}
