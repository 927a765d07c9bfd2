/*
 * Places an order by reserving it in Inventory and returns Result code 0 on success or E1 when
 * refused. check throws for chosen order numbers, and notifyWarehouse reserves from a new thread
 * and joins it.
 */
package demo.shop;

public class OrderService {

    private final Inventory inventory = new Inventory();

    public Result place(String order) {
        return inventory.reserve(order) ? new Result("0", "placed " + order) : new Result("E1", "out of stock");
    }

    public void check(int i) {
        // Fails orders 4, 9, 14 and so on; Java's signed remainder never matches a negative i.
        if (i % 5 == 4) {
            throw new IllegalStateException("check failed for order " + i);
        }
    }

    /** Starts a thread inside a traced call; the thread continues the chain. */
    public void notifyWarehouse(final int i) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                inventory.reserve("notify-" + i);
            }
        });
        thread.start();
        thread.join();
    }

    public static class Result {
        private final String code;
        private final String msg;

        Result(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
