/*
 * Refuses any item whose String hash is a multiple of seven.
 */
package demo.shop;

public class Inventory {

    public boolean reserve(String item) {
        return item.hashCode() % 7 != 0;
    }
}
