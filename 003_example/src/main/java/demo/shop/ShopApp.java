package demo.shop;

/**
 * A small application whose only purpose is to be monitored: it handles an order every 200 ms.
 */
public class ShopApp {

    private final OrderService orders = new OrderService();

    public static void main(String[] args) throws Exception {
        ShopApp app = new ShopApp();
        for (int i = 0; ; i++) {
            try {
                app.serve(i);
            } catch (IllegalStateException e) {
                // every fifth order fails
            }
            Thread.sleep(200);
        }
    }

    /** A request arriving over HTTP: the chain extension marks it as such before the traced handle(int) is entered. */
    public void serve(int i) throws InterruptedException {
        handle(i);
    }

    public void handle(int i) throws InterruptedException {
        orders.place("order-" + i);
        orders.check(i);
        orders.notifyWarehouse(i);
    }
}
