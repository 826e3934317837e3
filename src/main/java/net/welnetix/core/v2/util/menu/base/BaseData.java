/*
 * Holds one integer id that is set once and cannot change.
 */
package net.welnetix.core.v2.util.menu.base;

public class BaseData {
    public final int id;

    public BaseData(int id) {
        this.id = id;
    }
}
